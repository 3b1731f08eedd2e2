/*
 * Serves block reads straight from the backend file system with no caching. Each read resolves the
 * block's source to a backend from the pool, takes the chunk size and checksum type from that
 * backend's configuration, and gives a reader the file range to stream; writes are rejected and
 * the cache calls do nothing.
 */
package io.proton.core.data.io.raw;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.error.DataException;
import io.proton.core.util.DataUtils;

import java.io.IOException;

/**
 * A basic block IO that does not use any fancy caching or other mechanism.
 */
public class RawBlockIO implements BlockIO {
    private static final String CACHE_STAT_NAME = "NONE";

    private final BackendFSPool bfsPool;
    /**
     * Read once from the server configuration, whereas the chunk size and checksum type are looked
     * up on every read.
     */
    private final int chunksInPacket;

    public RawBlockIO(BackendFSPool bfsPool, Conf conf) {
        this.bfsPool = bfsPool;
        this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
    }

    @Override
    public PacketReader readAt(BlockKey blockKey, long offset, long len) throws DataException {
        // With numBytes 1000, offset 200 and len 800 pass, while offset 300 with len 800 fails
        // because 1100 exceeds 1000.
        DataUtils.checkArgument(len >= 0 && len <= blockKey.numBytes(), "Length %s must be in range [%s, %s]", len, 0, blockKey.numBytes());
        DataUtils.checkArgument(offset >= 0 && (offset + len <= blockKey.numBytes()), "Offset %s must be in range [0, %s]", offset, blockKey.numBytes() - len);

        BackendFS bfs = bfsPool.getOrCreate(blockKey.src());
        Conf nsConf = bfs.conf();

        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType checksumType = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));

        // Shifts the block-relative offset by the block's start in the file: offset 200 in a block
        // starting at 4096 reads from file position 4296.
        Range rangeInFile = Range.of(offset + blockKey.offsetInFile(), len);

        // The open call sits inside a lambda, so no file is opened here; the reader gets the
        // unaligned range as well as the opener.
        return new RawPacketReader(
                // Opens the file range aligned to chunk boundaries
                () -> bfs.open(blockKey.src(), blockKey.fileChecksum(), rangeInFile.alignTo(chunkSize)),
                rangeInFile, chunkSize, chunksInPacket, checksumType);
    }

    @Override
    public PacketWriter writeBlock(BlockKey blockKey, boolean sink) throws IOException {
        // Always throws UnsupportedOperationException, whatever the sink flag.
        throw new UnsupportedOperationException("Write is not supported.");
    }

    @Override
    public CacheStat cacheStat() {
        return new CacheStat(CACHE_STAT_NAME, 0, 0);
    }

    @Override
    public void cacheBlock(BlockKey blockKey, boolean blocking) {

    }

    @Override
    public void evictBlock(BlockKey blockKey) {

    }

    @Override
    public void unpin(BlockKey blockKey) {

    }

    @Override
    public void close() throws IOException {

    }
}
