package io.proton.common.util;

public class FuseUtils {

    public static final String FUSE_ENABLED = "proton.fuse.enabled";

    private FuseUtils() {
    }

    /**
     * True when the JVM runs under a FUSE mount, flagged by the system property proton.fuse.enabled.
     */
    public static boolean fuseEnabled() {
        // Boolean.getBoolean is true only for the value "true", ignoring case; an unset property
        // means false.
        return Boolean.getBoolean(FUSE_ENABLED);
    }
}
