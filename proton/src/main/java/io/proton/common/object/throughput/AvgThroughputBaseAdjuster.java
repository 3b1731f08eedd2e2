/*
 * Resizes the upload semaphore by comparing average upload throughput in KB/s between successive
 * adjustments. Traced bytes accumulate in a counter; each adjustment computes throughput over the
 * bytes and time since the previous measurement, raises the limit by one when throughput rises
 * past increaseRatio, and halves it when it falls below decreaseRatio.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvgThroughputBaseAdjuster implements UploadThroughputAdjuster {
  private static final Logger LOG = LoggerFactory.getLogger(AvgThroughputBaseAdjuster.class);
  private final int maxPermits;
  private final double increaseRatio;
  private final double decreaseRatio;
  private final AtomicLong accUploadedBytes = new AtomicLong(0);
  private volatile double lastThroughput;
  private volatile double currentThroughput;
  private volatile long lastCheckTime;
  private volatile long lastAccBytes;

  public AvgThroughputBaseAdjuster(int maxPermits, double increaseRatio, double decreaseRatio) {
    this.maxPermits = maxPermits;
    this.increaseRatio = increaseRatio;
    this.decreaseRatio = decreaseRatio;
    this.lastCheckTime = System.currentTimeMillis();
  }

  @Override
  public synchronized void trace(long bytes, long delayMs) {
    accUploadedBytes.getAndAdd(bytes);
  }

  @Override
  public void adjustPermits(ResizableSemaphore semaphore) {
    double currentThroughput = throughput();
    int oldPermits = semaphore.getMaxPermits();
    int newPermits = oldPermits;
    // lastThroughput starts at 0, so the first adjustment with any positive throughput steps the
    // limit up by one, capped at maxPermits.
    if (currentThroughput > lastThroughput * increaseRatio) {
      newPermits = Math.min(maxPermits, oldPermits + 1);
    } else if (currentThroughput < lastThroughput * decreaseRatio) {
      // Halving reacts faster to falling throughput than the single-step increase; for example 10
      // permits become 5, and 3 permits become 2, never fewer.
      newPermits = Math.max(2, oldPermits / 2);
    }
    if (newPermits != oldPermits) {
      semaphore.resize(newPermits);
      LOG.debug("Adjust parallelism from {} to {} since throughput changed from {}KB/s to {}KB/s",
          oldPermits, newPermits, String.format("%.2f", lastThroughput), String.format("%.2f", currentThroughput));
    }
    // Stored even when nothing changed, so the next comparison is always against the most recent
    // measurement.
    lastThroughput = currentThroughput;
  }

  @Override
  public boolean supportDynThroughput() {
    return true;
  }

  /**
   * Example: 5 MB uploaded over 2 s gives 5120 KB / 2 s = 2560 KB/s. With no new bytes or no
   * elapsed time, the previous value is returned and the window is not reset, so the next call
   * measures over a longer span.
   */
  private synchronized double throughput() {
    long currentTime = System.currentTimeMillis();
    long currentAccBytes = accUploadedBytes.get();

    double uploadedBytes = (currentAccBytes - lastAccBytes) / 1024.0;
    double duration = (currentTime - lastCheckTime) / 1000.0;

    if (duration > 0 && uploadedBytes > 0) {
      currentThroughput = uploadedBytes / duration;
      lastAccBytes = currentAccBytes;
      lastCheckTime = currentTime;
    }

    return currentThroughput;
  }
}
