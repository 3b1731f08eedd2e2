/*
 * Adjuster for uploads without permit limits: it ignores every trace, leaves the semaphore
 * untouched and reports no dynamic throughput.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

public class NoopThroughputAdjuster implements UploadThroughputAdjuster {
  @Override
  public void trace(long bytes, long delayMs) {
  }

  @Override
  public void adjustPermits(ResizableSemaphore semaphore) {
  }

  @Override
  public boolean supportDynThroughput() {
    return false;
  }
}
