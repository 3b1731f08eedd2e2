package io.proton.core.data;

import java.nio.ByteBuffer;

/**
 * One packet of the block read stream: the header, the data and one checksum per chunk of the
 * data, in chunk order.
 */
public class Packet {
    private final PacketHeader header;
    private final ByteBuffer data;
    private final ByteBuffer checksums;

    private Packet(PacketHeader header, ByteBuffer data, ByteBuffer checksums) {
        this.header = header;
        this.data = data;
        this.checksums = checksums;
    }

    /**
     * The buffers are kept as given, not copied, so their positions and contents are shared with
     * the caller.
     */
    public static Packet of(PacketHeader header, ByteBuffer data, ByteBuffer checksums) {
        return new Packet(header, data, checksums);
    }

    public PacketHeader header() {
        return header;
    }

    public ByteBuffer data() {
        return data;
    }

    public ByteBuffer checksums() {
        return checksums;
    }
}
