package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {
    private static final Logger LOG = LoggerFactory
            .getLogger(VersionInfo.class.getName());

    /**
     * Only static accessors, so instances are never needed.
     */
    private VersionInfo() {
    }

    public static String version () {
        return Version.version;
    }

    public static String revision() {
        return io.proton.Version.revision;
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

    /**
     * Three lines in a fixed order: version, repository with revision, then build user and date.
     */
    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(),
                        revision()),
                String.format("Compiled by %s on %s", user(), date())
        );
    }

    /**
     * Sends the same report to the class logger at info level, one entry per line.
     */
    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    /**
     * Prints the report to standard output so it can be run from the command line.
     */
    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}
