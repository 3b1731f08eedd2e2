/*
 * Opens one Netty TCP channel to a server and matches asynchronous RPC responses to their requests
 * by request id. sendRequest registers a future in a concurrent map before writing. The channel
 * pipeline decodes incoming frames into RpcResponse objects, and setRpcResponse completes the
 * matching future, whose completion callback removes it from the map. setThrowable fails every
 * future still pending, while a failed write fails only its own future.
 */
package io.proton.core.ipc.client;

import io.proton.common.util.Endpoint;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.core.ipc.codec.LengthBasedDecoder;
import io.proton.core.ipc.codec.LengthBasedEncoder;
import io.proton.core.ipc.codec.RpcRequestEncoder;
import io.proton.core.ipc.codec.RpcResponseDecoder;
import io.proton.core.util.ConnUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.io.netty.bootstrap.Bootstrap;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelFuture;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.ChannelPipeline;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.proton.shaded.io.netty.handler.logging.LogLevel;
import io.proton.shaded.io.netty.handler.logging.LoggingHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientConnection implements ClientConnection {
    private static final Logger LOG = LoggerFactory.getLogger(NettyClientConnection.class);

    private final Channel channel;
    private final Endpoint endpoint;
    /**
     * Pending requests keyed by request id. The map is shared between threads that send requests
     * and whichever thread delivers responses or failures, hence a concurrent map.
     */
    private final Map<String, CompletableFuture<RpcResponse>> tasks = Maps.newConcurrentMap();

    public NettyClientConnection(Endpoint endpoint, EventLoopGroup nioEventGroup) throws IOException {
        // Connecting happens in the constructor and blocks until it finishes, so a new instance is
        // either connected or the constructor threw IOException.
        this.channel = createInetSocketChannel(ConnUtils.toSocketAddress(endpoint), nioEventGroup);
        this.endpoint = endpoint;
        LOG.debug("Connection {} is open", this);
    }

    public NettyClientConnection(InetSocketAddress socketAddress, EventLoopGroup nioEventLoopGroup) throws IOException {
        this.channel = createInetSocketChannel(socketAddress, nioEventLoopGroup);
        // The endpoint is derived from the socket address here, the reverse of the other
        // constructor.
        this.endpoint = ConnUtils.toEndpoint(socketAddress);
        LOG.debug("Connection {} is open", this);
    }

    protected Channel createInetSocketChannel(InetSocketAddress socketAddress, EventLoopGroup nioEventLoopGroup) throws IOException {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                // Inbound bytes pass through the handlers in the order added: frames are split by
                // length, decoded into RpcResponse, and then reach ClientHandler. Outbound writes
                // traverse the pipeline backwards, so a request is serialized by RpcRequestEncoder
                // first and then framed by LengthBasedEncoder.
                pipeline.addLast(new LengthBasedDecoder());
                pipeline.addLast(new RpcResponseDecoder());
                pipeline.addLast(new LengthBasedEncoder());
                pipeline.addLast(new RpcRequestEncoder());
                pipeline.addLast(new ClientHandler(NettyClientConnection.this));
            }
        };

        try {
            Bootstrap bootstrap = new Bootstrap()
                    .group(nioEventLoopGroup)
                    .channel(NioSocketChannel.class)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .handler(channelInitializer);

            // sync() waits for the connect to finish and rethrows its failure; any exception,
            // including interruption, is wrapped in IOException below.
            ChannelFuture f = bootstrap.connect(socketAddress).sync();
            return f.channel();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public SocketAddress localAddress() {
        return channel.localAddress();
    }

    @Override
    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    @Override
    public Endpoint endpoint() {
        return endpoint;
    }

    @Override
    public void setRpcResponse(RpcResponse response) {
        // A response that arrives after its future was already completed, for example by the
        // client's timeout handling, finds no entry because the completion callback removed it,
        // and this method then throws.
        String requestId = response.header().getRequestId();
        LOG.debug("Got an rpc response with requestId: {}", requestId);
        CompletableFuture<RpcResponse> future = tasks.get(requestId);
        if (future == null) {
            throw new RuntimeException(String.format("Cannot find the requestId: %s for response", requestId));
        }
        future.complete(response);
    }

    @Override
    public void setThrowable(Throwable t) {
        // Only futures not yet done are failed. Each completion fires the removal callback from
        // sendRequest, which changes the map during this iteration; the concurrent map permits
        // that.
        tasks.forEach((k, v) -> {
            if (!v.isDone()) {
                v.completeExceptionally(t);
            }
        });
    }

    @Override
    public CompletableFuture<RpcResponse> sendRequest(RpcRequest request) throws IOException {
        ConnUtils.checkActive(this);
        CompletableFuture<RpcResponse> future = new CompletableFuture<>();
        // Registering before the write means even an immediate response finds its future. A
        // repeated request id would replace the earlier future in the map.
        tasks.put(request.header().getRequestId(), future);
        future.whenComplete((r, e) -> {
            if (e != null) {
                LOG.debug("Task complete with error: ", e);
            }
            // Removal runs however the future ends (response, write failure, setThrowable or a
            // caller's completeExceptionally), so finished requests do not stay in the map.
            NettyClientConnection.this.tasks.remove(request.header().getRequestId());
        });

        ChannelFuture channelFuture = channel.writeAndFlush(request);
        channelFuture.addListener(f -> {
            // A failed or cancelled write fails only this request's future; other pending requests
            // are untouched.
            if (f.isCancelled() || !f.isSuccess()) {
                LOG.debug("Send request failed", f.cause());
                future.completeExceptionally(f.cause());
            }
        });

        return future;
    }

    @Override
    public boolean isActive() {
        return channel.isActive();
    }

    @Override
    public void close() throws IOException {
        try {
            // Blocks until the channel has closed; failures, including interruption, surface as
            // IOException.
            channel.close().sync();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("connection", this.connectionId())
                .add("channelId", channel.id().asShortText())
                .toString();
    }
}
