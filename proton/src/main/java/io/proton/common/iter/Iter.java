/*
 * Iterator that is also Closeable, so callers close it after use.
 */
package io.proton.common.iter;

import java.io.Closeable;

public interface Iter<T> extends Closeable {
    boolean hasNext();

    T next();
}
