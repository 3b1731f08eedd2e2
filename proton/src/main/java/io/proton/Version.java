/*
 * Holds build metadata strings; the version is created with new String, so it is not a
 * compile-time constant and other classes read it at run time instead of inlining it.
 */
package io.proton;

public class Version {
    public static final String version = new String("2.0.1");

    // compile info
    public static final String revision = "a0edc6612f81321c2b979247d79f6ba7af1b262a";
    public static final String user = "root";
    public static final String date = "Wed 31 Jul 2024 09:11:31 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}
