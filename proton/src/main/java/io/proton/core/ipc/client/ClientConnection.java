/*
 * Defines a client-side connection to one endpoint that sends RPC requests as futures and is told
 * of incoming responses or failures through setRpcResponse and setThrowable.
 */
package io.proton.core.ipc.client;

import io.proton.common.util.Endpoint;
import io.proton.core.ipc.Connection;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface ClientConnection extends Connection {
    Endpoint endpoint();

    void setRpcResponse(RpcResponse response);

    void setThrowable(Throwable t);

    CompletableFuture<RpcResponse> sendRequest(RpcRequest request) throws IOException;

    @Override
    default String connectionId() {
        return String.format("%s -> %s", this.localAddress(), this.remoteAddress());
    }
}
