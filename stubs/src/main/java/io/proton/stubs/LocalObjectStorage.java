// Stand-in for the object store behind ObjectStorage (one bucket of it): objects, multipart uploads
// with their parts, and tags, kept in a local directory.
package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.object.BucketInfo;
import io.proton.common.object.MultipartUpload;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.Part;
import io.proton.common.object.PutDataResult;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;
import io.proton.common.util.UUIDUtils;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;
import io.proton.shaded.org.apache.commons.codec.digest.DigestUtils;
import io.proton.shaded.org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Objects live under root/objects/KEY, the parts of an upload under root/uploads/UPLOAD_ID/NUM.
 * put and completeUpload return the object's MD5; a part's etag is the hex MD5 of its data.
 */
public class LocalObjectStorage implements ObjectStorage {
    private final Path objects;
    private final Path uploadsDir;
    private final String scheme;
    private final BucketInfo bucket;
    private final Conf conf;
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();

    public LocalObjectStorage(Path root, String scheme, String bucket, Conf conf) throws IOException {
        this.objects = Files.createDirectories(root.resolve("objects"));
        this.uploadsDir = Files.createDirectories(root.resolve("uploads"));
        this.scheme = scheme;
        this.bucket = new BucketInfo(bucket);
        this.conf = conf;
    }

    @Override
    public String scheme() {
        return scheme;
    }

    @Override
    public Conf conf() {
        return conf;
    }

    @Override
    public BucketInfo bucket() {
        return bucket;
    }

    @Override
    public byte[] put(PutRequest request) {
        try {
            Path file = objects.resolve(request.key());
            Files.createDirectories(file.getParent());
            Files.write(file, request.data());
            return DigestUtils.md5(request.data());
        } catch (IOException e) {
            throw new ObjectStorageException("Failed to put " + request.key(), e);
        }
    }

    @Override
    public MultipartUpload createMultipartUpload(String key, String storageClass) {
        String uploadId = UUIDUtils.random();
        try {
            Files.createDirectory(uploadsDir.resolve(uploadId));
        } catch (IOException e) {
            throw new ObjectStorageException("Failed to create an upload of " + key, e);
        }
        uploads.put(uploadId, key);
        return new MultipartUpload(key, uploadId);
    }

    @Override
    public PutDataResult<Part> uploadPart(String key, String uploadId, int partNum, Supplier<InputStream> stream,
                                          long size) {
        Path file = uploadDir(key, uploadId).resolve(String.valueOf(partNum));
        long start = System.currentTimeMillis();
        MessageDigest md5 = DigestUtils.getMd5Digest();
        long written;
        try (InputStream in = new DigestInputStream(stream.get(), md5)) {
            written = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ObjectStorageException("Failed to upload part " + partNum + " of " + key, e);
        }
        if (written != size) {
            throw new ObjectStorageException("Part " + partNum + " of " + key + " has " + written + " bytes, not " + size, null);
        }
        return new PutDataResult<>(new Part(partNum, Hex.encodeHexString(md5.digest())),
                System.currentTimeMillis() - start);
    }

    /**
     * Joins the listed parts in part-number order; each etag must match the stored part.
     */
    @Override
    public byte[] completeUpload(String key, String uploadId, List<Part> uploadParts) {
        Path dir = uploadDir(key, uploadId);
        List<Part> parts = new ArrayList<>(uploadParts);
        parts.sort(Comparator.comparingInt(Part::num));
        try {
            Path tmp = dir.resolve("object");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                for (Part part : parts) {
                    byte[] data = Files.readAllBytes(dir.resolve(String.valueOf(part.num())));
                    if (!DigestUtils.md5Hex(data).equals(part.eTag())) {
                        throw new ObjectStorageException("Part " + part.num() + " of " + key + " does not match its etag", null);
                    }
                    out.write(data);
                }
            }
            Path file = objects.resolve(key);
            Files.createDirectories(file.getParent());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            abortMultipartUpload(key, uploadId);
            try (InputStream in = Files.newInputStream(file)) {
                return DigestUtils.md5(in);
            }
        } catch (IOException e) {
            throw new ObjectStorageException("Failed to complete " + key, e);
        }
    }

    @Override
    public void abortMultipartUpload(String key, String uploadId) {
        Path dir = uploadDir(key, uploadId);
        uploads.remove(uploadId);
        try {
            FileUtils.deleteDirectory(dir.toFile());
        } catch (IOException e) {
            throw new ObjectStorageException("Failed to abort " + key, e);
        }
    }

    @Override
    public void putTags(String key, Map<String, String> newTags) {
        if (!Files.isRegularFile(objects.resolve(key))) {
            throw new ObjectStorageException("No such object: " + key, null);
        }
        tags.put(key, new HashMap<>(newTags));
    }

    @Override
    public void close() {
    }

    /**
     * The object's bytes, or null when there is no such object.
     */
    public byte[] get(String key) throws IOException {
        Path file = objects.resolve(key);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    public Map<String, String> tags(String key) {
        return tags.get(key);
    }

    /**
     * The number of uploads neither completed nor aborted, counted on disk.
     */
    public int openUploads() throws IOException {
        try (var dirs = Files.list(uploadsDir)) {
            return (int) dirs.count();
        }
    }

    private Path uploadDir(String key, String uploadId) {
        if (!key.equals(uploads.get(uploadId))) {
            throw new ObjectStorageException("No upload " + uploadId + " of " + key, null);
        }
        return uploadsDir.resolve(uploadId);
    }
}
