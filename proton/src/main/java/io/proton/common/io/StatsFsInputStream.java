/*
 * Wraps an open FSDataInputStream, forwards every call to it, and adds the bytes each read returns
 * to a Hadoop FileSystem.Statistics. Seeks, skips and close are only forwarded.
 */
package io.proton.common.io;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;

/**
 * Delegates to the wrapped stream and counts the bytes read, positional reads included, into the
 * statistics.
 */
public class StatsFsInputStream extends FSInputStream {
    private final FSDataInputStream in;
    private final FileSystem.Statistics statistics;

    public StatsFsInputStream(FSDataInputStream in, FileSystem.Statistics statistics) {
        this.in = in;
        this.statistics = statistics;
    }

    /**
     * Only positive counts are added, so end of stream (-1) and zero-length reads leave the
     * statistics unchanged.
     */
    private int count(int read) {
        if (read > 0) {
            statistics.incrementBytesRead(read);
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // A single-byte read returns the byte as 0 to 255, or -1 at the end, so any non-negative
        // result counts as one byte.
        if (b >= 0) {
            statistics.incrementBytesRead(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return count(in.read(buf, off, len));
    }

    @Override
    public int read(long position, byte[] buf, int off, int len) throws IOException {
        return count(in.read(position, buf, off, len));
    }

    @Override
    public void readFully(long position, byte[] buf, int off, int len) throws IOException {
        // readFully either fills all len bytes or throws, so len is added only once it returns.
        in.readFully(position, buf, off, len);
        statistics.incrementBytesRead(len);
    }

    @Override
    public void seek(long pos) throws IOException {
        in.seek(pos);
    }

    @Override
    public long getPos() throws IOException {
        return in.getPos();
    }

    @Override
    public boolean seekToNewSource(long targetPos) throws IOException {
        return in.seekToNewSource(targetPos);
    }

    /**
     * Skipped bytes are not counted as read.
     */
    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
