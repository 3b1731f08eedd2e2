/*
 * Key and full content of an object written in one ObjectStorage.put; the array is kept as given,
 * not copied.
 */
package io.proton.common.object.request;

public class PutRequest {
    private final String key;
    private final byte[] data;

    public PutRequest(String key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public String key() {
        return key;
    }

    public byte[] data() {
        return data;
    }
}
