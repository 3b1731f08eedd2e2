/*
 * Exposes the Version build constants through static accessors and formats them into a fixed
 * three-line report: product version, then repository with revision, then builder with build time.
 * logVersion sends the report to the class logger at info level, and main prints it to standard
 * output so the class can run as a command-line tool.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class returns build information about Proton.
 */
public class VersionInfo {
    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private VersionInfo() {
    }

    public static String version() {
        return Version.version;
    }

    public static String revision() {
        return Version.revision;
    }

    public static String date() {
        return Version.date;
    }

    public static String user() {
        return Version.user;
    }

    public static String repoUrl() {
        return Version.repoUrl;
    }

    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(), revision()),
                String.format("Compiled by %s on %s", user(), date())
        );
    }

    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}
