/*
 * An immutable value that identifies a block by its id, its source, the file checksum, its offset
 * in that file and its byte length. Instances are made only through the static factory, and
 * equality and hashing use all five fields together, so two keys match only when every field
 * matches.
 */
package io.proton.core.data.io;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Unique identifier of a block.
 */
public class BlockKey {
    /**
     * All five fields take part in equals, hashCode and toString, so a key with the same id but a
     * different src, checksum, offset or length is a different key.
     */
    private final long blockId;
    private final String src;
    private final String fileChecksum;
    private final long offsetInFile;
    private final int numBytes;

    private BlockKey(long blockId, String src, String fileChecksum, long offsetInFile, int numBytes) {
        this.blockId = blockId;
        this.src = src;
        this.fileChecksum = fileChecksum;
        this.offsetInFile = offsetInFile;
        this.numBytes = numBytes;
    }

    public static BlockKey of(long blockId, String src, String fileChecksum, long offsetInFile, int numBytes) {
        return new BlockKey(blockId, src, fileChecksum, offsetInFile, numBytes);
    }

    public long blockId() {
        return blockId;
    }
    public String src() {
        return src;
    }
    public String fileChecksum() {
        return fileChecksum;
    }
    public long offsetInFile() {
        return offsetInFile;
    }
    public int numBytes() {
        return numBytes;
    }

    /**
     * Hashes the same five fields that equals compares, so equal keys always give equal hash
     * codes.
     */
    public int hashCode() {
        return Objects.hash(blockId, src, fileChecksum, offsetInFile, numBytes);
    }

    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof BlockKey)) {
            return false;
        }

        BlockKey that = (BlockKey)other;

        return Objects.equals(this.blockId, that.blockId) &&
                Objects.equals(this.src, that.src) &&
                Objects.equals(this.fileChecksum, that.fileChecksum) &&
                Objects.equals(this.offsetInFile, that.offsetInFile) &&
                Objects.equals(this.numBytes, that.numBytes);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("blockId", blockId)
                .add("src", src)
                .add("fileChecksum", fileChecksum)
                .add("offsetInFile", offsetInFile)
                .add("numBytes", numBytes)
                .toString();
    }
}
