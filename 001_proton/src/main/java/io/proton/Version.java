package io.proton;

public class Version {
    /**
     * Wrapping the literal in new String makes this a runtime value, so other classes read it here
     * instead of copying it when they are compiled.
     */
    public static final String version = new String("2.0.1");
    public static final String revision = "a0edc6612f81321c2b979247d79f6ba7af1b262a";
    public static final String user = "root";
    public static final String date = "Wed 31 Jul 2024 09:13:46 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}
