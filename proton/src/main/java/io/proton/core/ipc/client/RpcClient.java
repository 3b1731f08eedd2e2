/*
 * Gives protobuf service stubs a BlockingRpcChannel per endpoint that performs each call
 * synchronously over pooled Netty connections. A call leases a connection from the pool, sends an
 * RpcRequest with a fresh random id, waits for the response future with a timeout, and returns the
 * connection to the pool if it is still active. A failure along the way force-closes the
 * connection and becomes a ServiceException, and a response whose header code is not OK becomes a
 * ServiceException carrying the remote error. All channels share one event loop group and one
 * pool, which close() shuts down.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.common.util.UUIDUtils;
import io.proton.core.error.CommonCode;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.core.util.ResponseUtils;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.protobuf.BlockingRpcChannel;
import io.proton.shaded.com.google.protobuf.Descriptors;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClient implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(RpcClient.class);

    private final EventLoopGroup group;
    private final ConnectionPool connectionPool;
    private final String serviceName;
    private final int rpcTimeoutMs;
    /**
     * Wait limit for the response itself; it starts equal to rpcTimeoutMs and changes only through
     * the test hook below.
     */
    private int clientRpcTimeoutMs;
    private final boolean rpcDebugEnabled;

    public RpcClient(String serviceName, Conf conf, int numEventLoop) {
        this.group = new NioEventLoopGroup(numEventLoop, ThreadPools.newDaemonThreadFactory(serviceName + "-netty-client-nio"));
        // The pool creates a new NettyClientConnection on the shared group whenever it needs
        // another connection for an endpoint.
        this.connectionPool = new ConnectionPool(e -> new NettyClientConnection(e, group), conf);
        this.serviceName = serviceName;
        this.rpcTimeoutMs = conf.get(ConfKeys.CLIENT_RPC_TIMEOUT);
        this.clientRpcTimeoutMs = this.rpcTimeoutMs;
        this.rpcDebugEnabled = conf.get(ConfKeys.CLIENT_RPC_DEBUG);
    }

    public BlockingRpcChannel createRpcChannel(Endpoint endpoint) {
        return new RpcChannel(endpoint);
    }

    @VisibleForTesting
    void setClientRpcTimeoutMs(int clientRpcTimeoutMs) {
        this.clientRpcTimeoutMs = clientRpcTimeoutMs;
    }

    private ConnContext createConnContext(Endpoint endpoint) throws ServiceException {
        try {
            // The lease wait is bounded by rpcTimeoutMs; any exception from leasing, including a
            // timeout, becomes the same ServiceException.
            ConnectionPool.ProtonPoolEntry entry = connectionPool.lease(endpoint)
                    .get(rpcTimeoutMs, TimeUnit.MILLISECONDS);
            return new ConnContext(entry);
        } catch (Exception e) {
            throw new ServiceException("Cannot lease connection from the pool.", e);
        }
    }

    @Override
    public void close() throws IOException {
        // The pool is shut down first, while the event loops its connections run on are still
        // alive. Each step runs quietly, so a failure in one does not skip the other.
        CommonUtils.runQuietly(connectionPool::shutdown);
        CommonUtils.runQuietly(group::shutdownGracefully);
    }

    private class ConnContext implements Closeable {
        private final ConnectionPool.ProtonPoolEntry entry;
        private final ClientConnection conn;

        private ConnContext(ConnectionPool.ProtonPoolEntry entry) {
            this.entry = entry;
            this.conn = entry.getConnection();
        }

        ClientConnection conn() {
            return conn;
        }

        /**
         * Closes the connection without releasing it; a closed connection reports inactive, so the
         * pool's isClosed() treats its entry as dead.
         */
        private void forceClose() throws IOException {
            if (conn.isActive()) {
                conn.close();
            }
        }

        @Override
        public void close() {
            // Returns the entry to the pool as reusable when the connection is still active.
            if (this.conn.isActive()) {
                RpcClient.this.connectionPool.release(this.entry, true);
            }
        }
    }

    private class RpcChannel implements BlockingRpcChannel {
        private final Endpoint endpoint;

        RpcChannel(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public Message callBlockingMethod(Descriptors.MethodDescriptor method,
                                          RpcController controller,
                                          Message request,
                                          Message responsePrototype) throws ServiceException {
            long startTs = System.currentTimeMillis();
            String requestId = UUIDUtils.random();
            // Leasing happens outside the try, so a lease failure propagates from
            // createConnContext without forceClose.
            ConnContext ctx = createConnContext(endpoint);

            CompletableFuture<RpcResponse> future = null;
            RpcResponse response;
            // try-with-resources runs close() after every call, failing ones included, before the
            // catch below runs.
            try (ConnContext held = ctx) {
                future = held.conn().sendRequest(new RpcRequest(requestId,
                        serviceName,
                        method.getName(),
                        request,
                        rpcTimeoutMs,
                        rpcDebugEnabled,
                        responsePrototype));
                // A call can wait close to the sum of both limits; with 3000 ms each, it may wait
                // about 3000 ms for a lease and another 3000 ms for the response.
                response = future.get(clientRpcTimeoutMs, TimeUnit.MILLISECONDS);
                LOG.debug("Finished to call remote request {}, time elapsed {}ms", request, System.currentTimeMillis() - startTs);
            } catch (Exception e) {
                // Completing the future here also removes its entry from the connection's pending
                // map, so a late response with this id is no longer matched.
                if (future != null && !future.isDone()) {
                    future.completeExceptionally(e);
                }
                // The connection may already be back in the pool by now; closing it makes it
                // inactive, so the pool's isClosed() check discards it instead of reusing it.
                CommonUtils.runQuietly(ctx::forceClose);
                throw new ServiceException(String.format("Remote call [%s] error", requestId), e);
            }

            // A non-OK response code is rethrown as ServiceException carrying the remote error
            BaseProto.ResponseHeader header = response.header();
            // Compared against CommonCode.OK; rpcDebugEnabled is passed along when the remote
            // exception is built from the header.
            if (header.getCode() != CommonCode.OK.code()) {
                throw new ServiceException(String.format("Remote call [%s] error", requestId),
                        ResponseUtils.toRemoteException(header, rpcDebugEnabled));
            }

            return response.body();
        }
    }
}
