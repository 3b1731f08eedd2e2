package io.proton.core.util;

import io.proton.common.object.ChecksumType;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.peer.Peer;
import io.proton.core.error.DataException;
import io.proton.shaded.com.google.common.base.Strings;
import io.proton.shaded.org.apache.commons.io.IOUtils;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/**
 * Helpers of the block data path. A packet travels as its PacketHeader message, length-delimited,
 * then dataLen bytes of data, then one checksum per chunk of the data (the last chunk may be
 * short); the chunk size and checksum type are the namespace's, known to both sides.
 */
public class DataUtils {

    private DataUtils() {
    }

    /**
     * Throws a DataException with the message of the %s template when ok is false.
     */
    public static void checkArgument(boolean ok, String template, Object... args) throws DataException {
        if (!ok) {
            throw new DataException(Strings.lenientFormat(template, args));
        }
    }

    public static void sendPacket(Peer peer, Packet packet) throws IOException {
        OutputStream out = peer.out();
        ProtobufUtils.toPacketHeaderPB(packet.header()).writeDelimitedTo(out);
        write(out, packet.data());
        write(out, packet.checksums());
        out.flush();
    }

    /**
     * Reads a packet that sendPacket sent; EOFException when the stream ends before it.
     */
    public static Packet readPacket(Peer peer, int chunkSize, ChecksumType checksumType) throws IOException {
        InputStream in = peer.in();
        DataServerProto.PacketHeader headerPB = DataServerProto.PacketHeader.parseDelimitedFrom(in);
        if (headerPB == null) {
            throw new EOFException("Stream ended before a packet");
        }
        PacketHeader header = ProtobufUtils.toPacketHeader(headerPB);
        byte[] data = new byte[header.dataLen()];
        // The checksum length follows from dataLen alone. For example, dataLen 1000 with chunkSize
        // 512 gives 2 chunks, so 2 * checksumType.bytes() bytes.
        byte[] checksums = new byte[chunks(checksumType, chunkSize, data.length) * checksumType.bytes()];
        // Data is read before checksums, the order sendPacket writes them. readFully throws
        // EOFException if the stream ends early.
        IOUtils.readFully(in, data);
        IOUtils.readFully(in, checksums);
        return Packet.of(header, ByteBuffer.wrap(data), ByteBuffer.wrap(checksums));
    }

    /**
     * The checksums of the chunks of data[off, off + len), in order; none for type NULL.
     */
    public static ByteBuffer checksums(ChecksumType checksumType, int chunkSize, byte[] data, int off, int len) {
        int chunks = chunks(checksumType, chunkSize, len);
        ByteBuffer checksums = ByteBuffer.allocate(chunks * checksumType.bytes());
        for (int i = 0; i < chunks; i++) {
            // A fresh Checksum for each chunk, so each value covers its own chunk only.
            Checksum checksum = checksumType == ChecksumType.CRC32 ? new CRC32() : new CRC32C();
            // The last chunk takes the remainder. For example, len 1000 with chunkSize 512 gives
            // chunks of 512 and 488.
            checksum.update(data, off + i * chunkSize, Math.min(chunkSize, len - i * chunkSize));
            // getValue holds 32 bits in a long. The cast keeps those low 4 bytes, and ByteBuffer
            // writes them big-endian.
            checksums.putInt((int) checksum.getValue());
        }
        // Position goes back to 0 and the limit to the bytes written, ready for write to send.
        return checksums.flip();
    }

    private static int chunks(ChecksumType checksumType, int chunkSize, int len) {
        switch (checksumType) {
            case NULL:
                return 0;
            case CRC32:
            case CRC32C:
                // Rounds up: len 0 gives 0 chunks, and len 513 with chunkSize 512 gives 2.
                return (len + chunkSize - 1) / chunkSize;
            default:
                throw new UnsupportedOperationException("Chunk checksum type " + checksumType + " is not supported");
        }
    }

    private static void write(OutputStream out, ByteBuffer buf) throws IOException {
        // Sends only position to limit of the backing array and leaves the position unchanged. The
        // buffer must be array-backed, or array() throws.
        out.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
    }
}
