/*
 * Holds the fixed facts about one block of a file, built through Builder and read through
 * accessors; PositionalReader picks a block by checking whether a file position lies from offset
 * up to offset plus numBytes.
 */
package io.proton.core.entity;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * A block of a file: its id, offset in the file, size and the data servers holding it.
 */
public class BlockInfo {
    private final long blockId;
    /**
     * Offset of the block's first byte in the file; offset 0 with numBytes 4096 covers file bytes
     * 0 to 4095.
     */
    private final long offset;
    /**
     * Kept as an int, so one block holds at most Integer.MAX_VALUE bytes.
     */
    private final int numBytes;
    private final BlockLocation[] locations;

    private BlockInfo(long blockId, long offset, int numBytes, BlockLocation[] locations) {
        this.blockId = blockId;
        this.offset = offset;
        this.numBytes = numBytes;
        this.locations = locations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long blockId() {
        return blockId;
    }

    public long offset() {
        return offset;
    }

    public int numBytes() {
        return numBytes;
    }

    public BlockLocation[] locations() {
        // Returns the array itself, so a caller's changes show in this block.
        return locations;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("blockId", blockId)
                .add("offset", offset)
                .add("numBytes", numBytes)
                .add("locations", Arrays.toString(locations))
                .toString();
    }

    public static class Builder {
        /**
         * Fields left unset keep Java defaults, so an unset id, offset or size is 0.
         */
        private long blockId;
        private long offset;
        private int numBytes;
        /**
         * Defaults to an empty array, so a block built without calling locations has no null array
         * and prints its locations as [].
         */
        private BlockLocation[] locations = new BlockLocation[0];

        public Builder blockId(long blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder numBytes(int numBytes) {
            this.numBytes = numBytes;
            return this;
        }

        public Builder locations(BlockLocation[] locations) {
            this.locations = locations;
            return this;
        }

        public BlockInfo build() {
            return new BlockInfo(blockId, offset, numBytes, locations);
        }
    }
}
