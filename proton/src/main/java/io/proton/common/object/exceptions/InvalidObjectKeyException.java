/*
 * Unchecked exception that wraps the cause of an invalid object key.
 */
package io.proton.common.object.exceptions;

public class InvalidObjectKeyException extends RuntimeException {
    public InvalidObjectKeyException(Throwable cause) {
        super(cause);
    }
}
