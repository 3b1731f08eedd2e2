package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

/**
 * Tunes how many parts upload at once from what past uploads took.
 */
public interface UploadThroughputAdjuster {
  /**
   * Records one finished upload of the given bytes that took delayMs.
   */
  void trace(long bytes, long delayMs);

  /**
   * May resize the semaphore; ObjectWriter calls it after each traced upload, on pool threads.
   */
  void adjustPermits(ResizableSemaphore semaphore);

  /**
   * False means uploads are not bounded by permits at all.
   */
  boolean supportDynThroughput();
}
