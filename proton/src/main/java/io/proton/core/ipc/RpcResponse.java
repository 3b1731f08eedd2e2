package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto;

/**
 * An answer from the server; the body is null unless the code is OK.
 */
public class RpcResponse {
    private final BaseProto.ResponseHeader header;
    private final Message body;

    /**
     * Both values are stored as given; this constructor does not itself tie a null body to a
     * non-OK code.
     */
    public RpcResponse(BaseProto.ResponseHeader header, Message body) {
        this.header = header;
        this.body = body;
    }

    public BaseProto.ResponseHeader header() {
        return header;
    }

    public Message body() {
        return body;
    }
}
