package io.proton.core.data.io.raw;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.io.PacketReader;
import io.proton.core.util.DataUtils;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a file range from the backend as packets of whole chunks. The range is widened to chunk
 * boundaries, so the first packet starts at the chunk holding the first byte; each packet holds up
 * to chunksInPacket chunks and one checksum per chunk. The stream is opened on the first packet.
 */
public class RawPacketReader implements PacketReader {

    @FunctionalInterface
    public interface Opener {
        FSInputStream open() throws IOException;
    }

    private final Opener opener;
    private final Range range;
    private final int chunkSize;
    private final int chunksInPacket;
    private final ChecksumType checksumType;
    private FSInputStream in;
    private long pos;
    private long seqNo;
    private boolean done;

    public RawPacketReader(Opener opener, Range rangeInFile, int chunkSize, int chunksInPacket, ChecksumType checksumType) {
        this.opener = opener;
        // The start moves back to a chunk boundary. For example, offset 1000 with chunkSize 512
        // starts at 512.
        this.range = rangeInFile.alignTo(chunkSize);
        this.chunkSize = chunkSize;
        this.chunksInPacket = chunksInPacket;
        this.checksumType = checksumType;
        this.pos = range.off();
    }

    @Override
    public Packet next() throws IOException {
        if (done) {
            return null;
        }
        if (in == null) {
            in = opener.open();
        }
        // The multiply is done in long so that a large chunk count cannot overflow int. The last
        // packet holds only the bytes left.
        byte[] buf = new byte[(int) Math.min((long) chunkSize * chunksInPacket, range.end() - pos)];
        // Short only at the end of the file, which ends the range too.
        int n = IOUtils.read(in, buf);
        pos += n;
        // Once set, next returns null.
        done = n < buf.length || pos >= range.end();
        PacketHeader header = PacketHeader.builder().seqNo(seqNo++).dataLen(n).lastPacket(done).build();
        // The last chunk may be partial and gets a checksum over its actual bytes.
        return Packet.of(header, ByteBuffer.wrap(buf, 0, n), DataUtils.checksums(checksumType, chunkSize, buf, 0, n));
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
