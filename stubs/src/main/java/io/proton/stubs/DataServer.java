package io.proton.stubs;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.Packet;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.client.RemotePacketWriter;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.data.peer.SocketPeer;
import io.proton.core.ipc.server.RpcServer;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the data server. It hosts DataServerProto.DataService through RpcServer.create on
 * one port, and serves the block read stream on a second one: every ReadBlockRequest a
 * connection sends is answered with the packets of its range, read from a CachingBlockIO over the
 * namespaces' backends. Block locations name the stream endpoint, DataClients the RPC one.
 */
public class DataServer implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(DataServer.class);

    private final BackendFSPool bfsPool;
    private final CachingBlockIO blockIO;
    private final InetAddress bindAddr;
    private final int rpcPort;
    private final int streamPort;
    private final RpcServer rpcServer;
    private final ExecutorService workers = Executors.newCachedThreadPool(ThreadPools.newDaemonThreadFactory("data-server-stream"));
    private final Set<SocketPeer> peers = ConcurrentHashMap.newKeySet();
    private ServerSocketChannel listener;

    /**
     * A stream port of 0 takes a free one, which streamEndpoint then tells.
     */
    public DataServer(Conf conf, InetAddress bindAddr, int rpcPort, int streamPort, File cacheDir) {
        this.bfsPool = new BackendFSPool(conf);
        this.blockIO = new CachingBlockIO(bfsPool, conf, cacheDir);
        this.bindAddr = bindAddr;
        this.rpcPort = rpcPort;
        this.streamPort = streamPort;
        this.rpcServer = RpcServer.create(ServiceNames.DATA_SERVICE,
                DataServerProto.DataService.newReflectiveBlockingService(new Service()), bindAddr, rpcPort, conf);
    }

    public void start() throws Exception {
        rpcServer.start();
        listener = ServerSocketChannel.open().bind(new InetSocketAddress(bindAddr, streamPort));
        workers.execute(this::accept);
    }

    public Endpoint rpcEndpoint() {
        return Endpoint.of(bindAddr.getHostAddress(), rpcPort);
    }

    public Endpoint streamEndpoint() throws IOException {
        return Endpoint.of(bindAddr.getHostAddress(), ((InetSocketAddress) listener.getLocalAddress()).getPort());
    }

    public CacheStat cacheStat() {
        return blockIO.cacheStat();
    }

    /**
     * Stops both ports and drops the open connections, cutting off reads in progress.
     */
    @Override
    public void close() throws IOException {
        rpcServer.stop();
        if (listener != null) {
            listener.close();
        }
        peers.forEach(p -> CommonUtils.runQuietly(p::close));
        workers.shutdownNow();
        blockIO.close();
        bfsPool.close();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel ch = listener.accept();
                workers.execute(() -> serve(ch));
            }
        } catch (IOException e) {
            LOG.debug("Block stream listener closed", e);
        }
    }

    private void serve(SocketChannel ch) {
        try {
            ch.configureBlocking(false);
            SocketPeer peer = new SocketPeer(ch, 0, 0);
            peers.add(peer);
            try (peer) {
                DataServerProto.ReadBlockRequest requestPB;
                while ((requestPB = DataServerProto.ReadBlockRequest.parseDelimitedFrom(peer.in())) != null) {
                    ReadBlockRequest r = ReadBlockRequest.toReadBlockRequest(requestPB);
                    BlockKey key = BlockKey.of(r.blockId(), r.src(), r.fileChecksum(), r.offsetInFile(), r.numBytes());
                    try (PacketReader reader = blockIO.readAt(key, r.offsetInBlock(), r.length());
                         PacketWriter writer = new RemotePacketWriter(peer)) {
                        for (Packet p; (p = reader.next()) != null; ) {
                            writer.write(p);
                        }
                    }
                }
            } finally {
                peers.remove(peer);
            }
        } catch (Exception e) {
            // The client sees the connection close and reads elsewhere.
            LOG.debug("Block stream connection closed", e);
            CommonUtils.runQuietly(ch::close);
        }
    }

    private class Service implements DataServerProto.DataService.BlockingInterface {
        @Override
        public DataServerProto.CacheBlockResponse asyncCacheBlock(RpcController controller, DataServerProto.CacheBlockRequest request) {
            blockIO.cacheBlock(BlockKey.of(request.getBlockId(), request.getSrc(), request.getFileChecksum(),
                    request.getBlockOffsetInFile(), request.getBlockNumBytes()), false);
            return DataServerProto.CacheBlockResponse.getDefaultInstance();
        }

        @Override
        public DataServerProto.UnpinBlockResponse unpinBlock(RpcController controller, DataServerProto.UnpinBlockRequest request) {
            blockIO.unpin(BlockKey.of(request.getBlockId(), null, null, 0, request.getBlockNumBytes()));
            return DataServerProto.UnpinBlockResponse.getDefaultInstance();
        }

        @Override
        public DataServerProto.EvictBlockResponse evictBlock(RpcController controller, DataServerProto.EvictBlockRequest request) {
            blockIO.evictBlock(BlockKey.of(request.getBlockId(), request.getSrc(), request.getFileChecksum(),
                    request.getBlockOffsetInFile(), request.getBlockNumBytes()));
            return DataServerProto.EvictBlockResponse.getDefaultInstance();
        }
    }
}
