/*
 * Links a netty channel's events to one ClientConnection, passing on each decoded response as it
 * arrives and reporting the channel's loss as a throwable.
 */
package io.proton.core.ipc.client;

import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.SimpleChannelInboundHandler;

import java.nio.channels.ClosedChannelException;

/**
 * Pushes decoded responses into the connection; a channel error or close fails its pending calls.
 */
public class ClientHandler extends SimpleChannelInboundHandler<RpcResponse> {
    private final ClientConnection conn;

    public ClientHandler(ClientConnection conn) {
        this.conn = conn;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcResponse response) {
        conn.setRpcResponse(response);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        conn.setThrowable(new ClosedChannelException());
        // Passing the event on lets later handlers in the pipeline see the channel go inactive
        // too.
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        conn.setThrowable(cause);
        // Closing then fires channelInactive, which calls setThrowable again with a
        // ClosedChannelException.
        ctx.close();
    }
}
