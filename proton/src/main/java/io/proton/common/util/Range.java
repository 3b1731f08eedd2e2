package io.proton.common.util;

/**
 * The byte range [off, end).
 */
public class Range {
    private final long off;
    private final long end;

    private Range(long off, long end) {
        this.off = off;
        this.end = end;
    }

    /**
     * end is off + len, so len 0 gives an empty range that includes no position.
     */
    public static Range of(long off, long len) {
        return new Range(off, off + len);
    }

    public long off() {
        return off;
    }

    public long end() {
        return end;
    }

    public boolean include(long pos) {
        return pos >= off && pos < end;
    }

    /**
     * Widens the range to chunk boundaries: off down and end up to a multiple of chunkSize.
     */
    public Range alignTo(int chunkSize) {
        // For example, chunkSize 4 turns [5, 10) into [4, 12).
        long alignedEnd = (end + chunkSize - 1) / chunkSize * chunkSize;
        return new Range(off - off % chunkSize, alignedEnd);
    }

    @Override
    public String toString() {
        return "[" + off + ", " + end + ")";
    }
}
