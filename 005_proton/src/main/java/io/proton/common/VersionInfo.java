package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static accessors over Version plus a three-line report of version, source revision and build
 * origin.
 */
public class VersionInfo {
  private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());
  private VersionInfo() {}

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

  /**
   * Fixed order: version line, repository and revision, then compiling user and date; shared by
   * logging and main.
   */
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

  /**
   * Prints the same report as logVersion to standard output.
   */
  public static void main(String[] args) {
    for (String line : versionReport()) {
      System.out.println(line);
    }
  }
}
