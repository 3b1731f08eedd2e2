/*
 * Keeps a map from BlockKey to a data file and a meta file in dir. cacheBlock copies a block
 * through RawBlockIO on one worker thread and stores its data and an encoded BlockMeta. The map
 * entry is added only after both files are written. readAt serves a mapped block through
 * CachedPacketReader, which widens the range to chunk boundaries and takes each packet's checksums
 * from the decoded meta.
 */
package io.proton.stubs;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.BlockMeta;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.data.io.raw.RawBlockIO;
import io.proton.core.error.DataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the block cache of a data server. A block it is asked to cache is read through
 * RawBlockIO and kept in a local directory as a data file and a BlockMeta file holding the chunk
 * checksums; reads of a cached block are served from there with the stored checksums, all other
 * reads go to RawBlockIO. Caching pins a block until it is unpinned. Its CacheStat: totalBytes is
 * the size of the directory's disk, usedBytes the bytes of pinned blocks, cacheBytes and
 * cacheEntries those of all cached blocks; hits and misses count reads, writeBytes the bytes
 * cached and readBytes the bytes served from the cache.
 */
public class CachingBlockIO implements BlockIO {
    private final BackendFSPool bfsPool;
    private final RawBlockIO raw;
    private final File dir;
    private final int chunksInPacket;
    private final ExecutorService cacher = ThreadPools.newWorkerPool("block-cacher", 1);
    private final Map<BlockKey, Cached> cached = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong writeBytes = new AtomicLong();
    private final AtomicLong readBytes = new AtomicLong();

    public CachingBlockIO(BackendFSPool bfsPool, Conf conf, File dir) {
        this.bfsPool = bfsPool;
        this.raw = new RawBlockIO(bfsPool, conf);
        this.dir = dir;
        dir.mkdirs();
        this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
    }

    @Override
    public PacketReader readAt(BlockKey blockKey, long offset, long len) throws DataException {
        Cached c = cached.get(blockKey);
        if (c == null) {
            misses.incrementAndGet();
            return raw.readAt(blockKey, offset, len);
        }
        hits.incrementAndGet();
        try {
            return new CachedPacketReader(c, offset, len);
        } catch (IOException e) {
            throw new DataException("Cannot read cached block " + blockKey, e);
        }
    }

    @Override
    public PacketWriter writeBlock(BlockKey blockKey, boolean sink) {
        throw new UnsupportedOperationException("Write is not supported.");
    }

    @Override
    public CacheStat cacheStat() {
        long pinned = 0;
        long bytes = 0;
        for (Cached c : cached.values()) {
            bytes += c.key.numBytes();
            pinned += c.pinned ? c.key.numBytes() : 0;
        }
        CacheStat stat = new CacheStat("LOCAL_DISK", dir.getTotalSpace(), pinned);
        stat.updateCacheBytes(bytes);
        stat.updateCacheEntries(cached.size());
        stat.updateCacheHitCount(hits.get());
        stat.updateCacheMissCount(misses.get());
        stat.updateWriteBytes(writeBytes.get());
        stat.updateReadBytes(readBytes.get());
        return stat;
    }

    /**
     * Caches in the background; blocking waits until the block is cached. A cached block is pinned
     * again.
     */
    @Override
    public void cacheBlock(BlockKey blockKey, boolean blocking) {
        Future<?> f = cacher.submit(() -> {
            cache(blockKey);
            return null;
        });
        try {
            if (blocking) {
                f.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Cannot cache " + blockKey, e);
        }
    }

    @Override
    public void evictBlock(BlockKey blockKey) {
        Cached c = cached.remove(blockKey);
        if (c != null) {
            c.data.delete();
            c.meta.delete();
        }
    }

    /**
     * Unpin requests carry only the block id and size, so every cached block with both is unpinned.
     */
    @Override
    public void unpin(BlockKey blockKey) {
        for (Cached c : cached.values()) {
            if (c.key.blockId() == blockKey.blockId() && c.key.numBytes() == blockKey.numBytes()) {
                c.pinned = false;
            }
        }
    }

    @Override
    public void close() throws IOException {
        cacher.shutdownNow();
        raw.close();
    }

    private void cache(BlockKey key) throws IOException {
        Cached c = cached.get(key);
        if (c != null) {
            c.pinned = true;
            return;
        }
        Conf nsConf = bfsPool.getOrCreate(key.src()).conf();
        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType type = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));
        c = new Cached(key, new File(dir, "block-" + seq.incrementAndGet()));
        ByteArrayOutputStream checksums = new ByteArrayOutputStream();
        try (PacketReader reader = raw.readAt(key, 0, key.numBytes());
             OutputStream out = new FileOutputStream(c.data)) {
            for (Packet p; (p = reader.next()) != null; ) {
                out.write(p.data().array(), 0, p.header().dataLen());
                checksums.write(p.checksums().array(), 0, p.checksums().remaining());
            }
        }
        BlockMeta meta = new BlockMeta(ByteBuffer.wrap(checksums.toByteArray()), BlockMeta.DEFAULT_FORMAT_VERSION,
                (key.numBytes() + chunkSize - 1) / chunkSize, type, chunkSize, key.fileChecksum(),
                key.offsetInFile(), key.numBytes());
        try (OutputStream out = new FileOutputStream(c.meta)) {
            BlockMeta.encode(meta, out);
        }
        writeBytes.addAndGet(key.numBytes());
        cached.put(key, c);
    }

    private static class Cached {
        final BlockKey key;
        final File data;
        final File meta;
        volatile boolean pinned = true;

        Cached(BlockKey key, File data) {
            this.key = key;
            this.data = data;
            this.meta = new File(data.getPath() + ".meta");
        }
    }

    /**
     * Packets of whole chunks from the cached data file, with the checksums of the meta file.
     */
    private class CachedPacketReader implements PacketReader {
        private final RandomAccessFile file;
        private final BlockMeta meta;
        private final long end;
        private long pos;
        private long seqNo;
        private boolean done;

        CachedPacketReader(Cached c, long offset, long len) throws IOException {
            try (InputStream in = new FileInputStream(c.meta)) {
                this.meta = BlockMeta.decode(in);
            }
            int chunkSize = meta.chunkSize();
            this.pos = offset - offset % chunkSize;
            this.end = Math.min((offset + len + chunkSize - 1) / chunkSize * chunkSize, meta.numBytes());
            this.file = new RandomAccessFile(c.data, "r");
        }

        @Override
        public Packet next() throws IOException {
            if (done) {
                return null;
            }
            int chunkSize = meta.chunkSize();
            int bytes = meta.checksumType().bytes();
            byte[] data = new byte[(int) Math.min((long) chunkSize * chunksInPacket, end - pos)];
            file.seek(pos);
            file.readFully(data);
            byte[] checksums = new byte[(data.length + chunkSize - 1) / chunkSize * bytes];
            meta.checksumData().duplicate().position((int) (pos / chunkSize * bytes)).get(checksums);
            pos += data.length;
            done = pos >= end;
            readBytes.addAndGet(data.length);
            PacketHeader header = PacketHeader.builder().seqNo(seqNo++).dataLen(data.length).lastPacket(done).build();
            return Packet.of(header, ByteBuffer.wrap(data), ByteBuffer.wrap(checksums));
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
