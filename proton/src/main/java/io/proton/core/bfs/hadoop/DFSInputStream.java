/*
 * Adapts a Hadoop FSDataInputStream to FSInputStream, passing every call straight to it, so
 * position, seek and end-of-stream behavior are those of the wrapped stream.
 */
package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.FSInputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

public class DFSInputStream extends FSInputStream {

    private final FSDataInputStream in;

    public DFSInputStream(FSDataInputStream in) {
        this.in = in;
    }

    @Override
    public long pos() throws IOException {
        return in.getPos();
    }

    @Override
    public void seek(long newPos) throws IOException {
        in.seek(newPos);
    }

    @Override
    public int read(long position, byte[] buf, int off, int len) throws IOException {
        // Hadoop's positional read leaves the stream position unchanged, as FSInputStream
        // requires.
        return in.read(position, buf, off, len);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // Overriding the bulk read avoids InputStream's default loop of single-byte reads.
        return in.read(buf, off, len);
    }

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
