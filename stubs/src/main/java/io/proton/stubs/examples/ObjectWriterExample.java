package io.proton.stubs.examples;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.MultipartUpload;
import io.proton.common.object.ObjectWriter;
import io.proton.common.object.Part;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.staging.StagingPart;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;
import io.proton.shaded.org.apache.commons.io.FileUtils;
import io.proton.stubs.LocalObjectStorage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;

/**
 * Uploads a file in parts through ObjectWriter into LocalObjectStorage, then shows abort, an empty
 * part, put and tags. Argument: the strategy, DelayTime, AvgThroughput or none.
 */
public class ObjectWriterExample {
    private static final int PART_SIZE = 1 << 20;
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static final AtomicInteger PEAK = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String strategy = args.length > 0 ? args[0] : "none";
        Path dir = Files.createTempDirectory("object-writer");
        Configuration hadoopConf = new Configuration(false);
        hadoopConf.set(ConfKeys.DYNAMIC_ADJUST_THROUGHPUT_STRATEGY.format("tos").key(), strategy);
        hadoopConf.setInt(ConfKeys.INIT_PARALLELISM_UPLOAD_PARTS.format("tos").key(), 2);
        hadoopConf.setInt(ConfKeys.DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL.format("tos").key(), 0);
        LocalObjectStorage storage = new LocalObjectStorage(dir.resolve("store"), "tos", "example", Conf.copyOf(hadoopConf));
        ExecutorService pool = ThreadPools.newWorkerPool("upload", 4);
        ObjectWriter writer = new ObjectWriter(storage, pool);

        byte[] source = new byte[8 * PART_SIZE + 1000];
        new Random(7).nextBytes(source);
        Path file = Files.write(dir.resolve("source.bin"), source);
        MultipartUpload upload = writer.createMultipartUpload("data/file.bin", "STANDARD");
        List<CompletableFuture<Part>> futures = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[PART_SIZE];
            for (int num = 1, n; (n = in.readNBytes(buf, 0, PART_SIZE)) > 0; num++) {
                Path staged = Files.write(dir.resolve("part-" + num), Arrays.copyOf(buf, n));
                futures.add(writer.uploadPart(upload, new FileStagingPart(staged), num));
            }
        }
        List<Part> parts = new ArrayList<>();
        futures.forEach(f -> parts.add(f.join()));
        byte[] md5 = writer.completeUpload(upload.key(), upload.uploadId(), parts);
        System.out.printf("%s: %d parts, at most %d uploading at once (4 threads; permits start at 2 unless none); object md5 %s, same as the file: %b%n",
                strategy, parts.size(), PEAK.get(), Hex.encodeHexString(md5), Arrays.equals(source, storage.get(upload.key())));

        MultipartUpload aborted = writer.createMultipartUpload("data/aborted.bin", "STANDARD");
        Path staged = Files.write(dir.resolve("part-aborted"), new byte[1000]);
        writer.uploadPart(aborted, new FileStagingPart(staged), 1).join();
        writer.abortMultipartUpload(aborted.key(), aborted.uploadId());
        System.out.printf("aborted: object exists %b, open uploads %d%n",
                storage.get(aborted.key()) != null, storage.openUploads());

        MultipartUpload empty = writer.createMultipartUpload("data/empty.bin", "STANDARD");
        Part emptyPart = writer.asyncUploadEmptyPart(empty, 1).join();
        writer.completeUpload(empty.key(), empty.uploadId(), List.of(emptyPart));
        System.out.printf("empty part: object of %d bytes%n", storage.get(empty.key()).length);

        writer.put(new PutRequest("data/small.txt", "hello".getBytes()));
        writer.putTags("data/small.txt", Map.of("owner", "example"));
        System.out.printf("put: %s, tags %s%n", new String(storage.get("data/small.txt")), storage.tags("data/small.txt"));

        pool.shutdown();
        writer.closeStorage();
        FileUtils.deleteDirectory(dir.toFile());
    }

    /**
     * A part staged in a local file, which cleanup deletes; counts the parts being read at once.
     */
    private static class FileStagingPart implements StagingPart {
        private final Path file;

        FileStagingPart(Path file) {
            this.file = file;
        }

        @Override
        public InputStream newIn() {
            try {
                InputStream in = Files.newInputStream(file);
                PEAK.accumulateAndGet(IN_FLIGHT.incrementAndGet(), Math::max);
                return new FilterInputStream(in) {
                    @Override
                    public void close() throws IOException {
                        IN_FLIGHT.decrementAndGet();
                        super.close();
                    }
                };
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public long size() {
            return file.toFile().length();
        }

        @Override
        public void cleanup() {
            file.toFile().delete();
        }

        @Override
        public String toString() {
            return file.toString();
        }
    }
}
