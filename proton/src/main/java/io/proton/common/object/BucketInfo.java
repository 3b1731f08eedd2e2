/*
 * Holds the name of the one bucket an ObjectStorage client serves.
 */
package io.proton.common.object;

public class BucketInfo {
    private final String name;

    public BucketInfo(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
