/*
 * Bundles a call's protobuf header, body and expected response type; the header is built once here
 * from the caller's id, service, method, timeout and debug flag.
 */
package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto;

/**
 * A call on its way to the server; the response prototype stays on the client to parse the answer.
 */
public class RpcRequest {
    private final BaseProto.RequestHeader header;
    private final Message body;
    private final Message responsePrototype;

    /**
     * timeoutMs goes into the header, where CallRunner answers TIMEOUT if the call waited in its
     * queue longer than a positive value; 0 turns that check off.
     */
    public RpcRequest(String requestId, String serviceName, String methodName, Message request,
                      int timeoutMs, boolean debug, Message responsePrototype) {
        this.header = BaseProto.RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setService(serviceName)
                .setMethod(methodName)
                .setTimeout(timeoutMs)
                .setDebug(debug)
                .build();
        this.body = request;
        this.responsePrototype = responsePrototype;
    }

    public BaseProto.RequestHeader header() {
        return header;
    }

    public Message body() {
        return body;
    }

    public Message responsePrototype() {
        return responsePrototype;
    }
}
