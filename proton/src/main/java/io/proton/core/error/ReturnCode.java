package io.proton.core.error;

/**
 * A numeric result code with its message, as carried in RPC responses.
 */
public class ReturnCode {
    private final int code;
    private final String message;

    private ReturnCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Nothing is checked; a null message is stored and prints as "null".
     */
    public static ReturnCode of(int code, String message) {
        return new ReturnCode(code, message);
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        // Code in brackets, then the message, e.g. "[2] Timeout".
        return "[" + code + "] " + message;
    }
}
