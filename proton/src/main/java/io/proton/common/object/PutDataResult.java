package io.proton.common.object;

/**
 * Pairs a request's result with how long it took; ObjectWriter passes that delay to the adjuster.
 */
public class PutDataResult<T> {
    private final T result;
    private final long delay;

    /**
     * The delay is how long the request took, in milliseconds.
     */
    public PutDataResult(T result, long delay) {
        this.result = result;
        this.delay = delay;
    }

    public T result() {
        return result;
    }

    public long delay() {
        return delay;
    }
}
