/*
 * Forwards every trace to the wrapped adjuster but lets adjustPermits through at most once per
 * interval, measured in milliseconds of wall-clock time since the last allowed adjustment.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

public class AdjusterIntervalWrapper implements UploadThroughputAdjuster {
  private UploadThroughputAdjuster delegate;
  private long interval;
  private long lastCheckTime;

  public AdjusterIntervalWrapper(UploadThroughputAdjuster delegate, long interval) {
    this.delegate = delegate;
    this.interval = interval;
    this.lastCheckTime = System.currentTimeMillis();
  }

  @Override
  public void trace(long bytes, long delayMs) {
    delegate.trace(bytes, delayMs);
  }

  @Override
  public void adjustPermits(ResizableSemaphore semaphore) {
    if (checkIntervalAndResetIfNeeded()) {
      delegate.adjustPermits(semaphore);
    }
  }

  @Override
  public boolean supportDynThroughput() {
    return delegate.supportDynThroughput();
  }

  /**
   * Synchronized so that when several uploads finish together only one of them sees the interval
   * expired and triggers an adjustment; the rest return false.
   */
  private synchronized boolean checkIntervalAndResetIfNeeded() {
    long now = System.currentTimeMillis();
    if (now - lastCheckTime > interval) {
      lastCheckTime = now;
      return true;
    }
    return false;
  }
}
