/*
 * Restricts reads from a Hadoop input stream to one Range. Sequential and positional reads are
 * clipped at the range end and return -1 once the position is outside the range, seek rejects
 * positions outside it, and skip is clipped to what remains. The stream does not move to the range
 * start itself; DFSBackendFS.open seeks there before wrapping.
 */
package io.proton.core.bfs.hadoop;

import io.proton.common.util.FSUtils;
import io.proton.common.util.Range;
import io.proton.core.bfs.FSInputStream;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

public class RangeDFSInputStream extends FSInputStream {

    private final FSDataInputStream in;
    private final Range range;

    public RangeDFSInputStream(FSDataInputStream in, Range range) {
        this.in = in;
        this.range = range;
    }

    @Override
    public long pos() throws IOException {
        return in.getPos();
    }

    @Override
    public void seek(long newPos) throws IOException {
        Preconditions.checkArgument(range.include(newPos), "Position %s must be in range %s", newPos, range);
        in.seek(newPos);
    }

    @Override
    public int read(long position, byte[] buf, int off, int len) throws IOException {
        FSUtils.checkReadParameters(buf, off, len);
        if (len == 0) {
            return 0;
        }

        // A position outside the range reports end of stream, wherever the current position is.
        if (!range.include(position)) {
            return -1;
        }

        // With range end 100, position 90 and len 50, at most 10 bytes are requested; the cast is
        // safe because the minimum never exceeds len.
        int toRead = (int) Math.min(range.end() - position, len);
        return in.read(position, buf, off, toRead);
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        if (read(buf, 0, buf.length) < 0) {
            return -1;
        }
        // Masking turns the signed byte into 0 to 255, so a byte of value 0xFF is not mistaken for
        // end of stream.
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        FSUtils.checkReadParameters(buf, off, len);
        if (len == 0) {
            return 0;
        }

        if (!range.include(pos())) {
            return -1;
        }

        int toRead = (int) Math.min(range.end() - pos(), len);
        return in.read(buf, off, toRead);
    }

    @Override
    public long skip(long n) throws IOException {
        long toSkip = Math.min(range.end() - pos(), n);
        return in.skip(toSkip);
    }
}
