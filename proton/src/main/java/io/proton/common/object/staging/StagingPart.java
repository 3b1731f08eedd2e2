package io.proton.common.object.staging;

import java.io.InputStream;

/**
 * Part data staged before its upload.
 */
public interface StagingPart {
    /**
     * Opens the staged data from its start; may be called more than once.
     */
    InputStream newIn();

    /**
     * The byte count of the staged data, passed to uploadPart as the part size.
     */
    long size();

    /**
     * Drops the staged data once it is no longer needed.
     */
    void cleanup();
}
