package io.proton.core.data.io;

import io.proton.cache.CacheStat;
import io.proton.core.error.DataException;

import java.io.Closeable;
import java.io.IOException;

/**
 * Basic interface that operates on block meta and content.
 */
public interface BlockIO extends Closeable {

    /**
     * Reads data from block in range [offset, offset+len).
     * @param blockKey block key
     * @param offset read offset in block
     * @param len max number of bytes to read from offset
     * @return packet reader
     * @throws DataException
     */
    PacketReader readAt(BlockKey blockKey, long offset, long len) throws DataException;

    /**
     * Writes block data.
     * @param blockKey block key
     * @return packet writer
     * @throws IOException
     */
    PacketWriter writeBlock(BlockKey blockKey, boolean sink) throws IOException;

    /**
     * Returns cache stat for this block IO.
     * @return cache stat
     */
    CacheStat cacheStat();

    /**
     * Caches a block.
     * @param blockKey block key
     */
    void cacheBlock(BlockKey blockKey, boolean blocking);

    /**
     * Evicts a cached block.
     * @param blockKey block key
     */
    void evictBlock(BlockKey blockKey);

    /**
     * Unpins a cached block.
     * @param blockKey block key
     */
    void unpin(BlockKey blockKey);
}
