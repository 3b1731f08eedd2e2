/*
 * Wraps an ObjectStorage to write objects, passing simple calls straight through and running
 * multipart part uploads on the given pool. Each uploadPart call first blocks the calling thread
 * for a permit from a ResizableSemaphore, then uploads on the pool, and releases the permit and
 * cleans up the staging part when the future completes. After each upload, the upload size and
 * delay are fed to an UploadThroughputAdjuster, which may resize the semaphore; this only happens
 * when the adjuster reports dynamic throughput support. Otherwise parallelism is bounded only by
 * the pool itself.
 */
package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.staging.StagingPart;
import io.proton.common.object.throughput.ThroughputAdjusterFactory;
import io.proton.common.object.throughput.UploadThroughputAdjuster;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectWriter implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectWriter.class);
  private final ObjectStorage storage;
  private final ExecutorService uploadPool;
  private final ResizableSemaphore semaphore;
  private final UploadThroughputAdjuster adjuster;

  public ObjectWriter(ObjectStorage storage, ExecutorService uploadPool) {
    String scheme = storage.scheme();
    Conf conf = storage.conf();
    this.storage = storage;
    this.uploadPool = uploadPool;
    // The starting permit count comes from the per-scheme configuration key, so parallelism starts
    // there before any adjustment.
    this.semaphore = new ResizableSemaphore(conf.get(ConfKeys.INIT_PARALLELISM_UPLOAD_PARTS.format(scheme)));
    // The cast requires uploadPool to be a ThreadPoolExecutor, otherwise construction fails with
    // ClassCastException; its maximum pool size becomes the upper bound the adjuster may grow
    // permits to.
    this.adjuster = ThroughputAdjusterFactory.create(
        conf, scheme, ((ThreadPoolExecutor) uploadPool).getMaximumPoolSize());
  }

  public BucketInfo bucket() {
    return storage.bucket();
  }

  public byte[] put(PutRequest request) throws ObjectStorageException {
    return storage.put(request);
  }

  public MultipartUpload createMultipartUpload(String key, String storageClass) {
    return storage.createMultipartUpload(key, storageClass);
  }

  public CompletableFuture<Part> uploadPart(MultipartUpload upload, StagingPart stagingPart, int partNum) {
    Preconditions.checkNotNull(upload, "Multipart upload is not initialized.");
    // The permit is taken on the caller's thread before the task is submitted, so callers block
    // here rather than queueing unbounded work on the pool.
    acquireWritePermits();
    return CompletableFuture.supplyAsync(
          () -> innerUploadPart(upload, stagingPart, partNum), uploadPool)
        .whenComplete((part, err) -> {
          // Runs on success and on failure alike, so every permit taken in uploadPart is given
          // back and the staging data is freed after use.
          releaseWritePermits();
          stagingPart.cleanup();
          if (err != null) {
            LOG.error("Failed to upload part, multipartUpload: {}, partNum: {}, stagingPart: {}", upload, partNum, stagingPart, err);
          }
        });
  }

  private void acquireWritePermits() {
    // With a no-op adjuster the semaphore is never touched, so acquire and release must both check
    // the same condition to stay balanced.
    if (adjuster.supportDynThroughput()) {
      try {
        semaphore.acquire();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so callers further up can still see the
        // thread was interrupted.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
  }

  private void releaseWritePermits() {
    if (adjuster.supportDynThroughput()) {
      semaphore.release();
    }
  }

  private Part innerUploadPart(MultipartUpload upload, StagingPart stagingPart, int partNum) {
    if (LOG.isDebugEnabled() && adjuster.supportDynThroughput()) {
      int inFlight = semaphore.getInFlights();
      int maxFlight = semaphore.getMaxPermits();
      int availablePermits = semaphore.getAvailablePermits();
      LOG.debug("Starting new flight request, inFlights: {}, maxFlights: {}, availablePermits: {}",
          inFlight, maxFlight, availablePermits);
    }

    // The stream supplier lets the storage reopen the staging data, for example on a retry; the
    // returned delay is what the adjusters measure.
    PutDataResult<Part> result =
        storage.uploadPart(upload.key(), upload.uploadId(), partNum, stagingPart::newIn, stagingPart.size());
    // Trace then adjust on every completed part; the interval wrapper decides whether an
    // adjustment actually happens.
    if (adjuster.supportDynThroughput()) {
      adjuster.trace(stagingPart.size(), result.delay());
      adjuster.adjustPermits(semaphore);
    }
    return result.result();
  }

  public CompletableFuture<Part> asyncUploadEmptyPart(MultipartUpload upload, int partNum) {
    // Empty parts skip the semaphore and the adjuster entirely, so they neither wait for permits
    // nor affect the throughput statistics.
    return CompletableFuture
        .supplyAsync(() -> storage
            .uploadPart(upload.key(), upload.uploadId(), partNum, () -> new ByteArrayInputStream(new byte[0]), 0).result(), uploadPool)
        .whenComplete((part, err) -> {
          if (err != null) {
            LOG.error("Failed to upload empty part, multipartUpload: {}, partNum: {}", upload, partNum, err);
          }
        });
  }

  public byte[] completeUpload(String key, String uploadId, List<Part> uploadParts) {
    return storage.completeUpload(key, uploadId, uploadParts);
  }

  public void abortMultipartUpload(String key, String uploadId) {
    storage.abortMultipartUpload(key, uploadId);
  }

  public void putTags(String key, Map<String, String> tags) {
    storage.putTags(key, tags);
  }

  /**
   * Closing the writer leaves the storage open; closeStorage must be called separately to release
   * it.
   */
  @Override
  public void close() throws IOException {
  }

  public void closeStorage() throws IOException {
    storage.close();
  }
}
