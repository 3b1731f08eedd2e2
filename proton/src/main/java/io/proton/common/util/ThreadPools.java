/*
 * Creates executors of daemon threads, which do not keep the JVM running, named by prefix and a
 * counter from 0, e.g. worker-0, worker-1.
 */
package io.proton.common.util;

import io.proton.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    private ThreadPools() {
    }

    /**
     * A fixed-size ThreadPoolExecutor of daemon threads named prefix-N, with an unbounded queue.
     */
    public static ExecutorService newWorkerPool(String namePrefix, int size) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // size and extra tasks wait in the queue.
        return new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), newDaemonThreadFactory(namePrefix));
    }

    public static ThreadFactory newDaemonThreadFactory(String namePrefix) {
        return new ThreadFactoryBuilder().setNameFormat(namePrefix + "-%d").setDaemon(true).build();
    }
}
