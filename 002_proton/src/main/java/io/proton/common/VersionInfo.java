package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {
  private static final Logger LOG = LoggerFactory
      .getLogger(VersionInfo.class.getName());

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

  /**
   * Get the messages with information of Proton project.
   *
   * @return message list of information.
   */
  static List<String> versionReport() {
    // Fixed-size list in a set order: version, then repository and revision, then builder and
    // build time. Adding or removing elements throws.
    return Arrays.asList(
        String.format("Proton %s", version()),
        String.format("Source code repository %s revision %s",
            repoUrl(), revision()),
        String.format("Compiled by %s on %s", user(), date()));
  }

  public static void logVersion() {
    for (String line : versionReport()) {
      LOG.info(line);
    }
  }

  /**
   * Prints the same lines as logVersion to standard output. Arguments are ignored.
   */
  public static void main(String[] args) {
    for (String line : versionReport())
      System.out.println(line);
  }
}
