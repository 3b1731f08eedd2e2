package io.proton.core.ipc.codec;

import io.proton.core.error.CommonCode;
import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufInputStream;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.handler.codec.MessageToMessageDecoder;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a frame into an RpcResponse: the length-delimited header, then, for OK, the body parsed
 * against the prototype of the request with the same id.
 */
public class RpcResponseDecoder extends MessageToMessageDecoder<ByteBuf> {
    /**
     * Filled by the encoder and drained here; both run on the channel's event loop.
     */
    private final Map<String, Message> prototypes = new HashMap<>();

    void expect(String requestId, Message responsePrototype) {
        prototypes.put(requestId, responsePrototype);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
        // MessageToMessageDecoder releases the frame once decode returns, so the body must be
        // parsed here and cannot be kept as a buffer.
        InputStream in = new ByteBufInputStream(frame);
        BaseProto.ResponseHeader header = BaseProto.ResponseHeader.parseDelimitedFrom(in);
        // Removed on the first answer. An unknown id, or one already answered, yields a null body
        // even when the code is OK.
        Message prototype = prototypes.remove(header.getRequestId());
        Message body = null;
        // Error answers carry only a header, so nothing past it is read for them.
        if (prototype != null && header.getCode() == CommonCode.OK.code()) {
            // The body is whatever remains of the frame after the delimited header.
            body = prototype.getParserForType().parseFrom(in);
        }
        out.add(new RpcResponse(header, body));
    }
}
