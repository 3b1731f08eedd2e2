package io.proton.common.chain;

import io.proton.common.util.CommonUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

/**
 * An ordered list of item factories. Items are created one at a time, when needed; a task that
 * fails on the current item moves on to the next one only if shouldContinue accepts the failure.
 */
public class Chain<T extends Closeable> implements Closeable {

    @FunctionalInterface
    public interface Factory<T> {
        T create() throws IOException;
    }

    @FunctionalInterface
    public interface Task<T, R> {
        R run(T item) throws IOException;
    }

    private final List<Factory<T>> factories;
    private final Predicate<Throwable> shouldContinue;
    /**
     * idx only grows, so once the chain moves past an item, that item's factory is not used again.
     */
    private int idx;
    private T cur;

    private Chain(List<Factory<T>> factories, Predicate<Throwable> shouldContinue) {
        this.factories = factories;
        this.shouldContinue = shouldContinue;
    }

    public static Builder builder() {
        return new Builder<>();
    }

    /**
     * Runs the task on the current item, creating it first if needed. When creating the item or
     * running the task fails and shouldContinue allows it, the item is closed and the task retried
     * on the next one. Otherwise, or when no item is left, the failure is thrown and the same item
     * is tried again on the next run.
     */
    public <R> R run(Task<T, R> task) throws IOException {
        while (true) {
            try {
                if (cur == null) {
                    // With no factories this throws IndexOutOfBoundsException, which is not
                    // caught.
                    cur = factories.get(idx).create();
                }
                return task.run(cur);
            } catch (IOException e) {
                // On the last factory, or a rejected failure, cur and idx stay unchanged, so the
                // next run retries the same item. If creation failed, it is created again.
                if (idx + 1 >= factories.size() || !shouldContinue.test(e)) {
                    throw e;
                }
                T failed = cur;
                cur = null;
                idx++;
                // cur is null when creation itself failed, so there is nothing to close.
                if (failed != null) {
                    // Close errors are swallowed so they do not replace the retry on the next
                    // item.
                    CommonUtils.runQuietly(failed::close);
                }
            }
        }
    }

    public T curItem() {
        return cur;
    }

    @Override
    public void close() throws IOException {
        // Only the current item is closed; idx is kept, so a later run creates a fresh item from
        // the same factory.
        if (cur != null) {
            cur.close();
            cur = null;
        }
    }

    public static class Builder<T extends Closeable> {
        private final LinkedList<Factory<T>> factories = new LinkedList<>();
        private Predicate<Throwable> shouldContinue = e -> true;

        public Builder<T> shouldContinue(Predicate<Throwable> shouldContinue) {
            this.shouldContinue = shouldContinue;
            return this;
        }

        public Builder<T> addFirst(Factory<T> factory) {
            // addFirst puts the factory ahead of all those added earlier, so it is tried first.
            factories.addFirst(factory);
            return this;
        }

        public Builder<T> addLast(Factory<T> factory) {
            factories.addLast(factory);
            return this;
        }

        public Chain<T> build() {
            // Copied into an ArrayList, so later builder changes do not affect the chain and
            // get(idx) takes constant time.
            return new Chain<>(new ArrayList<>(factories), shouldContinue);
        }
    }
}
