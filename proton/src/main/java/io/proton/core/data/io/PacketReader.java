package io.proton.core.data.io;

import io.proton.core.data.Packet;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a block range as a sequence of packets.
 */
public interface PacketReader extends Closeable {

    /**
     * Returns the next packet, or null after the one whose header says it is the last.
     */
    Packet next() throws IOException;
}
