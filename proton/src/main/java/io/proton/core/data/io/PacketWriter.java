package io.proton.core.data.io;

import io.proton.core.data.Packet;

import java.io.Closeable;
import java.io.IOException;

/**
 * Takes the packets of a block, in order.
 */
public interface PacketWriter extends Closeable {

    /**
     * Each call takes the packet that follows the previous one in the block.
     */
    void write(Packet packet) throws IOException;

    /**
     * Gives up the packets written so far.
     */
    void abort();

    @Override
    void close() throws IOException;
}
