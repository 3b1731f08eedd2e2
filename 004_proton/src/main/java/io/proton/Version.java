package io.proton;

public class Version {
    /**
     * new String makes this a runtime value, so other classes read it rather than inlining it.
     */
    public static final String version = new String("2.3.9");
    public static final String revision = "1d0fd3bfc40a86bbc74294eb432d998430f61a9a";
    public static final String user = "root";
    public static final String date = "Thu 27 Nov 2025 02:30:03 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}
