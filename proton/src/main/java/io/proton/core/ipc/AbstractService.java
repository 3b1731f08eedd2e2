package io.proton.core.ipc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A component with a start/stop lifecycle; repeated starts or stops are ignored.
 */
public abstract class AbstractService {
    /**
     * Set before doStart runs, so a concurrent second start returns at once without waiting for
     * the first to finish.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    public void start() throws Exception {
        if (started.compareAndSet(false, true)) {
            doStart();
        }
    }

    /**
     * Also stops a service whose start failed halfway, so what it did start is released.
     */
    public void stop() {
        if (started.compareAndSet(true, false)) {
            doStop();
        }
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop();
}
