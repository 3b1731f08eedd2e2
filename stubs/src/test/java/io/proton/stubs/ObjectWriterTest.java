package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.MultipartUpload;
import io.proton.common.object.ObjectWriter;
import io.proton.common.object.Part;
import io.proton.common.object.staging.StagingPart;
import io.proton.common.util.ThreadPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ObjectWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ExecutorService pool = ThreadPools.newWorkerPool("test-upload", 4);
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private LocalObjectStorage storage;

    @After
    public void shutdown() {
        pool.shutdownNow();
    }

    private ObjectWriter writer(String strategy) throws IOException {
        Configuration conf = new Configuration(false);
        if (strategy != null) {
            conf.set(ConfKeys.DYNAMIC_ADJUST_THROUGHPUT_STRATEGY.format("tos").key(), strategy);
        }
        conf.setInt(ConfKeys.INIT_PARALLELISM_UPLOAD_PARTS.format("tos").key(), 2);
        conf.setInt(ConfKeys.DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL.format("tos").key(), 60_000);
        storage = new LocalObjectStorage(tmp.getRoot().toPath(), "tos", "bucket", Conf.copyOf(conf));
        return new ObjectWriter(storage, pool);
    }

    /**
     * Staged in memory; a read takes 50 ms, counted as in flight until its stream is closed.
     */
    private class Staged implements StagingPart {
        final byte[] data;
        final boolean lost;
        final AtomicInteger cleanups = new AtomicInteger();

        Staged(String data, boolean lost) {
            this.data = data.getBytes();
            this.lost = lost;
        }

        @Override
        public InputStream newIn() {
            if (lost) {
                throw new UncheckedIOException(new IOException("staging lost"));
            }
            peak.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(data) {
                @Override
                public void close() {
                    inFlight.decrementAndGet();
                }
            };
        }

        @Override
        public long size() {
            return data.length;
        }

        @Override
        public void cleanup() {
            cleanups.incrementAndGet();
        }
    }

    @Test
    public void uploadsPartsAndCompletesTheObject() throws IOException {
        ObjectWriter writer = writer(null);
        MultipartUpload upload = writer.createMultipartUpload("dir/file", "STANDARD");
        List<CompletableFuture<Part>> futures = new ArrayList<>();
        for (int num = 1; num <= 3; num++) {
            futures.add(writer.uploadPart(upload, new Staged("part" + num + ",", false), num));
        }
        List<Part> parts = new ArrayList<>();
        futures.forEach(f -> parts.add(f.join()));
        writer.completeUpload(upload.key(), upload.uploadId(), parts);
        assertArrayEquals("part1,part2,part3,".getBytes(), storage.get("dir/file"));
    }

    @Test
    public void abortLeavesNoObject() throws IOException {
        ObjectWriter writer = writer(null);
        MultipartUpload upload = writer.createMultipartUpload("dir/file", "STANDARD");
        writer.uploadPart(upload, new Staged("data", false), 1).join();
        writer.abortMultipartUpload(upload.key(), upload.uploadId());
        assertNull(storage.get("dir/file"));
        assertEquals(0, storage.openUploads());
    }

    // Two lost parts first: had they kept their permits, the later parts would wait forever.
    @Test(timeout = 10_000)
    public void inFlightPartsStayWithinPermitsAndEachPartIsCleanedOnce() throws IOException {
        ObjectWriter writer = writer("DelayTime");
        MultipartUpload upload = writer.createMultipartUpload("dir/file", "STANDARD");
        List<Staged> staged = new ArrayList<>();
        List<CompletableFuture<Part>> futures = new ArrayList<>();
        for (int num = 1; num <= 6; num++) {
            staged.add(new Staged("part" + num, num <= 2));
            futures.add(writer.uploadPart(upload, staged.get(num - 1), num));
        }
        int failed = 0;
        for (CompletableFuture<Part> future : futures) {
            try {
                future.join();
            } catch (CompletionException e) {
                failed++;
            }
        }
        assertEquals(2, failed);
        assertEquals(2, peak.get());
        staged.forEach(s -> assertEquals(1, s.cleanups.get()));
    }
}
