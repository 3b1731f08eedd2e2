package io.proton.common.object;

/**
 * An uploaded part, identified by its number and the store's etag of its data.
 */
public class Part {
    private final int num;
    private final String eTag;

    /**
     * Keeps num and eTag as given, with no checks on either.
     */
    public Part(int num, String eTag) {
        this.num = num;
        this.eTag = eTag;
    }

    public int num() {
        return num;
    }

    public String eTag() {
        return eTag;
    }
}
