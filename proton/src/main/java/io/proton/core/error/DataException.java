package io.proton.core.error;

import java.io.IOException;

/**
 * A failed or refused block data operation.
 */
public class DataException extends IOException {

    /**
     * Being an IOException, it passes through methods that declare only IOException.
     */
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
