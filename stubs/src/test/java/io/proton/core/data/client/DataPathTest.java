package io.proton.core.data.client;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.data.client.chain.ChainBlockReader;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ServiceNames;
import io.proton.fs.ChecksumMismatchException;
import io.proton.shaded.proto.generated.DataServerProto;
import io.proton.stubs.DataServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DataPathTest {
    private static final int BLOCK = 8 << 20;
    private static final byte[] FILE = new byte[BLOCK + (4 << 20)];
    private static MiniDFSCluster cluster;
    private static Conf conf;
    private static BackendFSPool bfsPool;
    private static BackendFS bfs;
    private static ConnPool<Endpoint, Peer> peers;
    private static String src;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws IOException {
        Configuration hadoopConf = new Configuration();
        cluster = new MiniDFSCluster.Builder(hadoopConf).numDataNodes(1).build();
        URI uri = cluster.getURI();
        hadoopConf.set("proton.ns.hdfs." + uri.getAuthority() + ".backendfs.impl", DFSBackendFS.class.getName());
        new Random(3).nextBytes(FILE);
        src = uri + "/f";
        try (OutputStream out = cluster.getFileSystem().create(new Path(src))) {
            out.write(FILE);
        }
        conf = Conf.copyOf(hadoopConf);
        bfsPool = new BackendFSPool(conf);
        bfs = bfsPool.getOrCreate(src);
        peers = new ConnPool<>(new PeerFactory(conf), 4, 60000);
    }

    @AfterClass
    public static void tearDown() throws IOException {
        peers.close();
        bfsPool.close();
        cluster.shutdown();
    }

    private static DataServer server(File cacheDir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DataServer server = new DataServer(conf, InetAddress.getLoopbackAddress(), port, 0, cacheDir);
        server.start();
        return server;
    }

    private static BlockInfo block(int i, DataServer server) throws IOException {
        Endpoint e = server.streamEndpoint();
        return BlockInfo.builder().blockId(i).offset((long) i * BLOCK).numBytes(Math.min(BLOCK, FILE.length - i * BLOCK))
                .locations(new BlockLocation[]{new BlockLocation(e.host(), e.port())}).build();
    }

    private static ReadBlockRequest request(BlockInfo blk, int off, int len) {
        return ReadBlockRequest.of(blk.blockId(), src, "", blk.offset(), blk.numBytes(), off, len);
    }

    private static void readFully(BlockReader reader, byte[] buf, int off, int len) throws IOException {
        for (int n; len > 0; off += n, len -= n) {
            n = reader.read(buf, off, len);
        }
    }

    @Test
    public void chainReadsFromDataServerThenFromBackendWhenItStops() throws Exception {
        DefaultBlockReaderFactory factory = new DefaultBlockReaderFactory(conf, peers, bfs);
        byte[] buf = new byte[BLOCK - 100];
        try (DataServer server = server(tmp.newFolder());
             ChainBlockReader reader = (ChainBlockReader) factory.newChainReader(request(block(0, server), 100, buf.length), block(0, server))) {
            reader.initialize();
            readFully(reader, buf, 0, 65536);
            assertTrue(reader.reader() instanceof RemoteBlockReader);
            assertEquals(1, server.cacheStat().cacheMissCount());
            server.close();
            readFully(reader, buf, 65536, buf.length - 65536);
            assertTrue(reader.reader() instanceof RawBlockReader);
            assertEquals(BLOCK, reader.pos());
            assertEquals(-1, reader.read(buf, 0, 1));
        }
        assertArrayEquals(Arrays.copyOfRange(FILE, 100, BLOCK), buf);
        assertThrows(IllegalArgumentException.class, () -> ReadBlockRequest.of(0, src, "", 0, BLOCK, 100, Integer.MAX_VALUE));
    }

    @Test
    public void preadCrossesBlockBoundary() throws Exception {
        try (DataServer server = server(tmp.newFolder())) {
            List<BlockInfo> blocks = Arrays.asList(block(0, server), block(1, server));
            FileStatus status = FileStatus.builder().src(src).length(FILE.length).checksum("").build();
            PositionalReader reader = new PositionalReader(new DefaultBlockReaderFactory(conf, peers, bfs), status, blocks);
            ByteBuffer buf = ByteBuffer.allocate(3000);
            assertEquals(3000, reader.pread(BLOCK - 1000, buf));
            assertArrayEquals(Arrays.copyOfRange(FILE, BLOCK - 1000, BLOCK + 2000), buf.array());
            assertEquals(2, server.cacheStat().cacheMissCount());
            assertEquals(-1, reader.pread(FILE.length, ByteBuffer.allocate(1)));
        }
    }

    @Test(timeout = 60000)
    public void dataClientCacheOpsShowInCacheStatAndCorruptChunkFailsChecksum() throws Exception {
        File cacheDir = tmp.newFolder();
        try (DataServer server = server(cacheDir);
             RpcClient rpcClient = new RpcClient(ServiceNames.DATA_SERVICE, conf, 1)) {
            DataClient client = new DefaultDataClient(conf,
                    DataServerProto.DataService.newBlockingStub(rpcClient.createRpcChannel(server.rpcEndpoint())));
            BlockInfo blk = block(1, server);
            int n = blk.numBytes();
            client.asyncCacheBlock(1, src, "", BLOCK, n);
            while (server.cacheStat().cacheEntries() == 0) {
                Thread.sleep(10);
            }
            CacheStat stat = server.cacheStat();
            assertEquals(Arrays.asList(1L, (long) n, (long) n, (long) n),
                    Arrays.asList(stat.cacheEntries(), stat.cacheBytes(), stat.usedBytes(), stat.writeBytes()));

            // flip a byte of the cached copy: its stored chunk checksum no longer matches
            try (RandomAccessFile f = new RandomAccessFile(new File(cacheDir, "block-1"), "rw")) {
                f.seek(5000);
                f.write(FILE[BLOCK + 5000] ^ 1);
            }
            DefaultBlockReaderFactory factory = new DefaultBlockReaderFactory(conf, peers, bfs);
            byte[] buf = new byte[100];
            try (BlockReader remote = factory.newRemoteReader(request(blk, 4000, 2000), server.streamEndpoint())) {
                remote.initialize();
                assertThrows(ChecksumMismatchException.class, () -> readFully(remote, buf, 0, 100));
            }
            // the chain reader falls back to the backend
            try (BlockReader reader = factory.newChainReader(request(blk, 4000, 2000), blk)) {
                reader.initialize();
                readFully(reader, buf, 0, 100);
            }
            assertArrayEquals(Arrays.copyOfRange(FILE, BLOCK + 4000, BLOCK + 4100), buf);
            assertEquals(2, server.cacheStat().cacheHitCount());

            client.unpinBlock(1, n);
            stat = server.cacheStat();
            assertEquals(Arrays.asList(1L, (long) n, 0L), Arrays.asList(stat.cacheEntries(), stat.cacheBytes(), stat.usedBytes()));

            client.evictBlock(1, src, "", BLOCK, n);
            stat = server.cacheStat();
            assertEquals(Arrays.asList(0L, 0L), Arrays.asList(stat.cacheEntries(), stat.cacheBytes()));
        }
    }
}
