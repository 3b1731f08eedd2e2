package io.proton.core.ipc.codec;

import io.proton.core.ipc.RpcRequest;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes the length-delimited request header and then the request body. The response prototype is
 * handed to the channel's RpcResponseDecoder, which parses the answer with the same request id.
 */
public class RpcRequestEncoder extends MessageToByteEncoder<RpcRequest> {

    @Override
    protected void encode(ChannelHandlerContext ctx, RpcRequest request, ByteBuf out) throws Exception {
        // Registered before any byte is written, so the prototype is in place before the answer
        // can arrive. This needs an RpcResponseDecoder in the same pipeline, since get returns
        // null without one.
        ctx.pipeline().get(RpcResponseDecoder.class).expect(request.header().getRequestId(), request.responsePrototype());
        try (ByteBufOutputStream os = new ByteBufOutputStream(out)) {
            request.header().writeDelimitedTo(os);
            // The body carries no length of its own; the frame length marks where it ends.
            request.body().writeTo(os);
        }
    }
}
