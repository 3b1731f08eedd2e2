/*
 * Checks that the version report is exactly three lines, in order, built from the Version fields.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionInfoTest {
    @Test
    public void reportHasThreeLinesInOrder() {
        assertEquals(Arrays.asList(
                "Proton " + Version.version,
                "Source code repository " + Version.repoUrl + " revision " + Version.revision,
                "Compiled by " + Version.user + " on " + Version.date), VersionInfo.versionReport());
    }
}
