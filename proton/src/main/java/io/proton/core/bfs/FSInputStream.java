package io.proton.core.bfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A seekable backend input stream with positional reads.
 */
public abstract class FSInputStream extends InputStream {

    /**
     * The position of the next read(); seek changes it, and read(position, ...) leaves it alone.
     */
    public abstract long pos() throws IOException;

    public abstract void seek(long newPos) throws IOException;

    /**
     * Reads at the given position without moving the stream's own position.
     */
    public abstract int read(long position, byte[] buf, int off, int len) throws IOException;
}
