/*
 * Resizes the upload semaphore from the average per-request delay reported by traced uploads. Each
 * trace adds the delay and counts one request; each adjustment reads and zeroes both totals,
 * shrinks the limit when the average exceeds delayThreshold, and otherwise grows it by one up to
 * maxPermits.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;
import io.proton.shaded.org.apache.commons.lang3.tuple.Pair;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayTimeBasedAdjuster implements UploadThroughputAdjuster {
  private static final Logger LOG = LoggerFactory.getLogger(DelayTimeBasedAdjuster.class);
  private final AtomicLong accDelayTimes = new AtomicLong(0);
  private final AtomicLong accRequestNum = new AtomicLong(0);
  private final int maxPermits;
  private final long delayThreshold;

  public DelayTimeBasedAdjuster(int maxPermits, long delayThreshold) {
    this.maxPermits = maxPermits;
    this.delayThreshold = delayThreshold;
  }

  @Override
  public synchronized void trace(long bytes, long delayMs) {
    accDelayTimes.addAndGet(delayMs);
    accRequestNum.incrementAndGet();
  }

  @Override
  public void adjustPermits(ResizableSemaphore semaphore) {
    Pair<Long, Double> stat = avgDelayTime();
    Long requestNum = stat.getKey();
    Double avgDelayTime = stat.getValue();

    // With no requests since the last adjustment there is nothing to judge, so the limit is left
    // unchanged.
    if (requestNum > 0) {
      boolean delayed = avgDelayTime > delayThreshold;
      int oldPermits = semaphore.getMaxPermits();

      int newPermits;
      if (delayed) { // shrink down: halve when parallelism is high, otherwise step down by one, never below 2.
        // Example with maxPermits 16: 12 permits (above 8) become 6, 6 permits become 5, and 2
        // permits stay at 2.
        newPermits = Math.max(oldPermits > maxPermits / 2 ? oldPermits / 2 : oldPermits - 1, 2);
      } else { // expand up
        newPermits = Math.min(oldPermits + 1, maxPermits);
      }

      if (newPermits != oldPermits) {
        LOG.debug("Adjust parallelism from {} to {} according the average delay {}ms of {} requests",
            oldPermits, newPermits, String.format("%.2f", avgDelayTime), requestNum);
        semaphore.resize(newPermits);
      }
    }
  }

  @Override
  public boolean supportDynThroughput() {
    return true;
  }

  private synchronized Pair<Long, Double> avgDelayTime() {
    // Both counters are read and reset under the same lock as trace, so the count and total delay
    // belong to the same set of requests and each window starts fresh.
    long requestNum = accRequestNum.getAndSet(0);
    long totalDelayTime = accDelayTimes.getAndSet(0);
    double avgDelayTime = requestNum > 0 ? totalDelayTime * 1.0 / requestNum : 0.0;
    return Pair.of(requestNum, avgDelayTime);
  }
}
