package io.proton;

public class Version {

  /**
   * Not a constant expression, so other classes read it at run time.
   */
  public static final String version = new String("2.3.19");
  public static final String revision = "ae70c15386e037203a94755049b9957117372456";
  public static final String user = "root";
  public static final String date = "Wed 15 Jul 2026 11:37:31 AM CST";
  public static final String repoUrl = "git@code.example:emr/proton.git";
}
