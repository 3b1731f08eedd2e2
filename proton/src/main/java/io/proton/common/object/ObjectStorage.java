package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A client of one bucket of an object store.
 */
public interface ObjectStorage extends Closeable {
    /**
     * The scheme selects per-scheme configuration keys, such as the checksum type and initial
     * upload parallelism.
     */
    String scheme();

    Conf conf();

    BucketInfo bucket();

    byte[] put(PutRequest request) throws ObjectStorageException;

    /**
     * The returned key and uploadId are what uploadPart, completeUpload and abortMultipartUpload
     * take.
     */
    MultipartUpload createMultipartUpload(String key, String storageClass);

    /**
     * The stream supplier may be called again to re-read the part; the result's delay is how long
     * the upload took, in milliseconds.
     */
    PutDataResult<Part> uploadPart(String key, String uploadId, int partNum, Supplier<InputStream> stream, long size);

    /**
     * The parts passed here are those that uploadPart returned.
     */
    byte[] completeUpload(String key, String uploadId, List<Part> uploadParts);

    void abortMultipartUpload(String key, String uploadId);

    void putTags(String key, Map<String, String> tags);
}
