/*
 * Limits concurrent part uploads with a permit count that can be changed while permits are held.
 * All state is guarded by one lock; acquire waits on a condition until a permit is free, and
 * release and resize signal it. The rule kept is that available permits plus in-flight uploads
 * should not exceed maxPermits, so shrinking does not revoke held permits but absorbs them as they
 * are released.
 */
package io.proton.common.object;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A resizable semaphore for uploading-parts.
 */
public class ResizableSemaphore {
  private final ReentrantLock lock = new ReentrantLock();
  private final Condition permitsAvailable = lock.newCondition();
  private volatile int availablePermits;
  private volatile int maxPermits;
  private volatile int inFlights;

  ResizableSemaphore(int initialPermits) {
    this.availablePermits = initialPermits;
    this.maxPermits = initialPermits;
    this.inFlights = 0;
  }

  public void acquire() throws InterruptedException {
    lock.lock();
    try {
      while (availablePermits <= 0) {
        permitsAvailable.await();
      }
      availablePermits--;
      inFlights++;
    } finally {
      lock.unlock();
    }
  }

  public void release() {
    lock.lock();
    try {
      inFlights--;
      // After a shrink a released permit is dropped instead of returned. Example: max 8, 8 in
      // flight, resize to 4 gives available 0; releases are absorbed until in-flight falls to 3,
      // when 0 + 3 < 4 and one permit becomes available.
      if (availablePermits + inFlights < maxPermits) {
        availablePermits++;
        permitsAvailable.signal();
      }
    } finally {
      lock.unlock();
    }
  }

  public void resize(int newPermits) {
    lock.lock();
    try {
      if (newPermits > maxPermits) {
        availablePermits += newPermits - maxPermits;
        maxPermits = newPermits;
      } else if (newPermits < maxPermits) {
        // Shrinking removes only free permits, clamped at zero; permits already held stay held and
        // are reclaimed in release.
        availablePermits = Math.max(0, availablePermits - maxPermits + newPermits);
        maxPermits = newPermits;
      }
      if (availablePermits > 0) {
        permitsAvailable.signal();
      }
    } finally {
      lock.unlock();
    }
  }

  public int getMaxPermits() {
    lock.lock();
    try {
      return maxPermits;
    } finally {
      lock.unlock();
    }
  }

  int getAvailablePermits() {
    lock.lock();
    try {
      return availablePermits;
    } finally {
      lock.unlock();
    }
  }

  int getInFlights() {
    lock.lock();
    try {
      return inFlights;
    } finally {
      lock.unlock();
    }
  }
}
