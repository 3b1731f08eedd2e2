/*
 * Serves the RPC protocol over Netty. doStart first starts the inherited components, then binds a
 * listening channel whose accepted connections each get a pipeline of a length-based decoder, an
 * encoder and a ServerHandler. ServerHandler registers each connection with the inherited manager,
 * decodes the request header, resolves the service and method from the inherited services map,
 * parses the body and hands a CallRunner.Call to the inherited scheduler, which runs or fails it.
 * doStop reverses the order: it closes the listening channel, stops the inherited components, then
 * shuts down the event loop groups.
 */
package io.proton.core.ipc.server;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.ipc.codec.LengthBasedDecoder;
import io.proton.core.ipc.codec.LengthBasedEncoder;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.Descriptors;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.io.netty.bootstrap.ServerBootstrap;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufInputStream;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty server for the RPC frames: a 4-byte length, the length-delimited RequestHeader and the
 * request body; answers are framed the same way with a ResponseHeader.
 */
public class NettyRpcServer extends RpcServer {
    private static final Logger LOG = LoggerFactory.getLogger(NettyRpcServer.class);

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public NettyRpcServer(InetAddress bindAddr, int port, Conf conf) {
        super(bindAddr, port, conf);
    }

    /**
     * Starts the components, then binds; returns once the server accepts connections.
     */
    @Override
    public void doStart() throws Exception {
        super.doStart();
        bossGroup = new NioEventLoopGroup(1, ThreadPools.newDaemonThreadFactory("rpc-server-boss"));
        // A thread count of 0 makes Netty use its default size; daemon threads do not keep the JVM
        // alive by themselves.
        workerGroup = new NioEventLoopGroup(0, ThreadPools.newDaemonThreadFactory("rpc-server-nio"));
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthBasedDecoder(), new LengthBasedEncoder(), new ServerHandler());
                    }
                });
        // sync blocks until the bind finishes and rethrows a bind failure, so doStart only returns
        // once connections can be accepted.
        serverChannel = bootstrap.bind(bindAddr, port).sync().channel();
        LOG.info("Rpc server on {} serves {}", serverChannel.localAddress(), services.keySet());
    }

    @Override
    public void doStop() {
        // Null when doStart never reached the bind; closing the listener first means no new
        // connections arrive while the components stop.
        if (serverChannel != null) {
            CommonUtils.runQuietly(() -> serverChannel.close().sync());
        }
        super.doStop();
        // The groups are shut down last, after the components, so they are still running while the
        // connections close.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    private class ServerHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Registering the channel lets stopping the manager close it along with every other
            // open connection.
            manager.add(ctx.channel());
            super.channelActive(ctx);
        }

        /**
         * Finds the registered service and its method by name and parses the body against the
         * method's request prototype; an unknown name is answered with an error.
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
            // SimpleChannelInboundHandler releases the frame once this method returns, so the
            // header and the body are both parsed from it here.
            InputStream in = new ByteBufInputStream(frame);
            BaseProto.RequestHeader header = BaseProto.RequestHeader.parseDelimitedFrom(in);
            BlockingService service = services.get(header.getService());
            // A missing service and a method name the service does not know both end as a null
            // method.
            Descriptors.MethodDescriptor method = service == null ? null
                    : service.getDescriptorForType().findMethodByName(header.getMethod());
            if (method == null) {
                // The failure is answered with the request's header so the client can match the
                // error to its call; returning skips parsing a body no method can take.
                new CallRunner.Call(ctx.channel(), header, null, null, null)
                        .fail(new IOException(String.format("Unknown method %s.%s", header.getService(), header.getMethod())));
                return;
            }
            // The bytes left in the frame after the delimited header are the request body.
            Message request = service.getRequestPrototype(method).getParserForType().parseFrom(in);
            scheduler.schedule(new CallRunner.Call(ctx.channel(), header, service, method, request));
        }

        /**
         * A frame that cannot be decoded leaves the stream in an unknown state, so the connection
         * is closed.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any exception from decoding or handling lands here, and the whole connection is
            // dropped.
            LOG.warn("Closing connection from {}", ctx.channel().remoteAddress(), cause);
            ctx.close();
        }
    }
}
