/*
 * Identifies one multipart upload by its object key and the store's upload id; uploading,
 * completing and aborting parts each take both values.
 */
package io.proton.common.object;

public class MultipartUpload {
    private final String key;
    private final String uploadId;

    public MultipartUpload(String key, String uploadId) {
        this.key = key;
        this.uploadId = uploadId;
    }

    public String key() {
        return key;
    }

    public String uploadId() {
        return uploadId;
    }

    @Override
    public String toString() {
        return "MultipartUpload{key=" + key + ", uploadId=" + uploadId + "}";
    }
}
