/*
 * Checks the resizable semaphore's accounting and three upload throughput adjusters by driving
 * them with chosen samples and reading the maximum permits after each adjustment. The expected
 * values trace the rules each adjuster applies, from a starting maximum to the resulting one.
 */
package io.proton.common.object;

import io.proton.common.object.throughput.AdjusterIntervalWrapper;
import io.proton.common.object.throughput.AvgThroughputBaseAdjuster;
import io.proton.common.object.throughput.DelayTimeBasedAdjuster;
import io.proton.common.object.throughput.UploadThroughputAdjuster;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UploadPermitsTest {
    @Test
    public void shrinkAbsorbsReleasesAndGrowAddsPermits() throws InterruptedException {
        // From 8 permits, 6 in flight leave 2 available; shrinking to 4 leaves 6 in flight over
        // the limit, so nothing is available.
        ResizableSemaphore semaphore = new ResizableSemaphore(8);
        for (int i = 0; i < 6; i++) {
            semaphore.acquire();
        }
        semaphore.resize(4);
        assertEquals(0, semaphore.getAvailablePermits());
        // The first two releases bring in-flight down to 4 and are absorbed; only the third frees
        // a permit.
        semaphore.release();
        semaphore.release();
        assertEquals(0, semaphore.getAvailablePermits());
        semaphore.release();
        assertEquals(1, semaphore.getAvailablePermits());
        // Growing from 4 to 6 adds 2 permits to the 1 free, giving 3, with 3 still in flight.
        semaphore.resize(6);
        assertEquals(3, semaphore.getAvailablePermits());
        assertEquals(3, semaphore.getInFlights());
    }

    /**
     * Traces each delay as a 1-byte sample, then lets the adjuster resize the semaphore and
     * returns its new maximum.
     */
    private static int adjust(UploadThroughputAdjuster adjuster, ResizableSemaphore semaphore, long... delays) {
        for (long delay : delays) {
            adjuster.trace(1, delay);
        }
        adjuster.adjustPermits(semaphore);
        return semaphore.getMaxPermits();
    }

    @Test
    public void delayTimeHalvesHighStepsDownLowGrowsWhenFast() {
        DelayTimeBasedAdjuster adjuster = new DelayTimeBasedAdjuster(16, 100);
        ResizableSemaphore semaphore = new ResizableSemaphore(12);
        // From 12, delays 150 and 250 halve it to 6; a single 200 then takes one off to 5; no
        // samples leave it at 5; 50 and 150 add one back to 6.
        assertEquals(6, adjust(adjuster, semaphore, 150, 250));
        assertEquals(5, adjust(adjuster, semaphore, 200));
        assertEquals(5, adjust(adjuster, semaphore));
        assertEquals(6, adjust(adjuster, semaphore, 50, 150));
        // A maximum of 2 stays at 2 after a 200 delay, and a maximum of 16 stays at 16 after a
        // fast 50.
        assertEquals(2, adjust(adjuster, new ResizableSemaphore(2), 200));
        assertEquals(16, adjust(adjuster, new ResizableSemaphore(16), 50));
    }

    /**
     * Traces the bytes with zero delay and sleeps so the adjuster sees a nonzero elapsed time
     * before it adjusts.
     */
    private static int adjustAfter(AvgThroughputBaseAdjuster adjuster, ResizableSemaphore semaphore, long bytes,
                                   long waitMs) throws InterruptedException {
        adjuster.trace(bytes, 0);
        Thread.sleep(waitMs);
        adjuster.adjustPermits(semaphore);
        return semaphore.getMaxPermits();
    }

    @Test
    public void avgThroughputGrowsByOneUpToMaxAndHalvesDownToTwo() throws InterruptedException {
        AvgThroughputBaseAdjuster adjuster = new AvgThroughputBaseAdjuster(4, 1.1, 0.9);
        ResizableSemaphore semaphore = new ResizableSemaphore(3);
        // From 3, 1 MiB in about 5 ms grows it by one to 4; 100 MiB leaves it at 4; a single byte
        // halves it to 2, and another byte leaves it at 2.
        assertEquals(4, adjustAfter(adjuster, semaphore, 1 << 20, 5));
        assertEquals(4, adjustAfter(adjuster, semaphore, 100 << 20, 5));
        assertEquals(2, adjustAfter(adjuster, semaphore, 1, 5));
        assertEquals(2, adjustAfter(adjuster, semaphore, 1, 100));
    }

    @Test
    public void intervalWrapperAdjustsAtMostOncePerIntervalWithAccumulatedSamples() throws InterruptedException {
        UploadThroughputAdjuster adjuster = new AdjusterIntervalWrapper(new DelayTimeBasedAdjuster(16, 100), 50);
        ResizableSemaphore semaphore = new ResizableSemaphore(12);
        // The 50 ms interval has not elapsed, so the 200 delay is only recorded and 12 is kept.
        assertEquals(12, adjust(adjuster, semaphore, 200));
        Thread.sleep(60);
        // After 60 ms the wrapper adjusts using the earlier 200 sample and halves 12 to 6; the
        // next call, within the interval again, keeps 6 even with a new sample.
        assertEquals(6, adjust(adjuster, semaphore));
        assertEquals(6, adjust(adjuster, semaphore, 200));
    }
}
