package io.proton.core.ipc.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.ThreadPools;
import io.proton.core.error.CommonCode;
import io.proton.core.ipc.AbstractService;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.util.ResponseUtils;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.Descriptors;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

/**
 * Runs calls on a fixed pool of handler threads; each call writes its answer to its connection.
 */
public class CallRunner extends AbstractService {
    private final int handlers;
    private ExecutorService pool;

    public CallRunner(Conf conf) {
        // The handler count is taken from configuration as is, without checks.
        this.handlers = conf.get(ConfKeys.RPC_SERVER_HANDLER_NUM);
    }

    @Override
    protected void doStart() {
        // run() must come after start(), because the pool exists only from this point.
        pool = ThreadPools.newWorkerPool("rpc-server-handler", handlers);
    }

    /**
     * Interrupts the running calls; queued ones are dropped and their callers time out.
     */
    @Override
    protected void doStop() {
        pool.shutdownNow();
    }

    void run(Call call) {
        pool.execute(call::run);
    }

    /**
     * One decoded request and the connection its answer goes to.
     */
    static class Call {
        private final Channel channel;
        private final BaseProto.RequestHeader header;
        private final BlockingService service;
        private final Descriptors.MethodDescriptor method;
        private final Message request;
        /**
         * Taken when the Call is built, right after the frame is decoded, so queue time counts
         * from then.
         */
        private final long receivedMs = System.currentTimeMillis();

        Call(Channel channel, BaseProto.RequestHeader header, BlockingService service,
             Descriptors.MethodDescriptor method, Message request) {
            this.channel = channel;
            this.header = header;
            this.service = service;
            this.method = method;
            this.request = request;
        }

        /**
         * A call that waited in the queue past the timeout the client sent is answered with
         * TIMEOUT instead of being run.
         */
        void run() {
            long waitedMs = System.currentTimeMillis() - receivedMs;
            // A timeout of 0 or less turns the check off. With a timeout of 1000 and 1500ms
            // waited, the call is answered with TIMEOUT and the service is never called.
            if (header.getTimeout() > 0 && waitedMs > header.getTimeout()) {
                fail(new TimeoutException(String.format("Call waited %dms, past its timeout of %dms", waitedMs, header.getTimeout())));
                return;
            }
            Message response;
            try {
                // The shared controller never reports failure, so service errors arrive only as
                // exceptions.
                response = service.callBlockingMethod(method, ProtonRpcController.DEFAULT, request);
            } catch (Exception e) {
                // Any exception, whether from the service or not, becomes an error header with no
                // body.
                fail(e);
                return;
            }
            reply(BaseProto.ResponseHeader.newBuilder()
                    .setRequestId(header.getRequestId())
                    .setCode(CommonCode.OK.code())
                    .build(), response);
        }

        void fail(Throwable t) {
            // Also used for unknown methods, where service, method and request are null; only the
            // header is read here.
            reply(ResponseUtils.errorHeader(header.getRequestId(), t, header.getDebug()), null);
        }

        /**
         * Writes the length-delimited header and the body, if any; the frame length is prepended by
         * the pipeline.
         */
        private void reply(BaseProto.ResponseHeader responseHeader, Message body) {
            // On success writeAndFlush takes ownership of the buffer and Netty releases it after
            // the write; only the failure path releases it here.
            ByteBuf buf = channel.alloc().buffer();
            try (ByteBufOutputStream os = new ByteBufOutputStream(buf)) {
                responseHeader.writeDelimitedTo(os);
                if (body != null) {
                    body.writeTo(os);
                }
            } catch (IOException e) {
                buf.release();
                // Rethrown unchecked, so it escapes run() on the handler thread and no answer is
                // sent.
                throw new IllegalStateException(e);
            }
            // May run on a handler thread; Netty passes the write to the channel's event loop.
            channel.writeAndFlush(buf);
        }
    }
}
