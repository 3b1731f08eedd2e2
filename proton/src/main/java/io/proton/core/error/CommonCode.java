/*
 * Lists the result codes shared by services and converts between the numeric code, this enum and a
 * ReturnCode.
 */
package io.proton.core.error;

/**
 * Codes shared by every RPC service; service-specific codes such as MetaCode start at 10000.
 */
public enum CommonCode {
    OK(0, "OK"),
    INTERNAL_ERROR(1, "Internal error"),
    TIMEOUT(2, "Timeout");

    private final int code;
    private final String message;

    CommonCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * Scans every constant for the matching number; unlike Enum.valueOf(String) it takes the wire
     * code, and an unknown one such as 3 throws IllegalStateException.
     */
    public static CommonCode valueOf(int code) {
        for (CommonCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        throw new IllegalStateException("Unknown code: " + code);
    }

    public ReturnCode returnCode() {
        return ReturnCode.of(code, message);
    }

    @Override
    public String toString() {
        return returnCode().toString();
    }
}
