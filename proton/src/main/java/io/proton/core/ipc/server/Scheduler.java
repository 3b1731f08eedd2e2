package io.proton.core.ipc.server;

import io.proton.common.conf.Conf;
import io.proton.core.ipc.AbstractService;

import java.io.IOException;

/**
 * Hands decoded calls to the call runner while started; a call arriving after stop is answered
 * with an error.
 */
public class Scheduler extends AbstractService {
    private final CallRunner callRunner;
    private volatile boolean running;

    public Scheduler(CallRunner callRunner, Conf conf) {
        this.callRunner = callRunner;
    }

    @Override
    protected void doStart() {
        running = true;
    }

    @Override
    protected void doStop() {
        running = false;
    }

    /**
     * Runs on the caller's thread. The running flag is volatile, so a stop on another thread is
     * seen by the next call, which then fails instead of running.
     */
    void schedule(CallRunner.Call call) {
        if (running) {
            callRunner.run(call);
        } else {
            call.fail(new IOException("The rpc server is stopping"));
        }
    }
}
