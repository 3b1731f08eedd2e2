/*
 * Unchecked failure of an object store call, carrying its underlying cause.
 */
package io.proton.common.object.exceptions;

public class ObjectStorageException extends RuntimeException {
    public ObjectStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
