/*
 * Implements RpcController with no state: each setter does nothing and each query gives the same
 * fixed answer.
 */
package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;

/**
 * Stateless controller shared by every call: failures travel as ServiceException, and calls are
 * not cancelled.
 */
public class ProtonRpcController implements RpcController {
    public static final ProtonRpcController DEFAULT = new ProtonRpcController();

    @Override
    public void reset() {
    }

    @Override
    public boolean failed() {
        return false;
    }

    @Override
    public String errorText() {
        return null;
    }

    @Override
    public void startCancel() {
    }

    @Override
    public void setFailed(String reason) {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void notifyOnCancel(RpcCallback<Object> callback) {
    }
}
