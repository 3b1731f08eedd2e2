/*
 * Lists the metadata service's error codes, each pairing a number from 10000 to 10012 with a fixed
 * message, and converts between these constants, raw ints and ReturnCode values.
 */
package io.proton.core.error;

public enum MetaCode {
    INTERNAL_ERROR(10000, "MetaServer internal error"),
    ILLEGAL_ARG(10001, "Illegal argument"),
    ALREADY_EXISTS(10002, "Already exists"),
    NOT_EXISTS(10003, "Not exists"),
    NOT_FILE(10004, "Not a file"),
    NOT_DIR(10005, "Not a directory"),
    PARENT_NOT_DIR(10006, "Parent not a directory"),
    DIR_NOT_EMPTY(10007, "Directory is not empty"),
    RETRY_EXHAUSTED(10008,"Retry exhausted"),
    CANNOT_RETRY(10009, "Cannot retry"),
    WRONG_COMMIT_STATE(10010, "Wrong commit state"),
    CANNOT_RENAME(10011, "Cannot rename"),
    BACKEND_FS_ERR(10012, "Backend filesystem error");

    private final int code;
    private final String message;

    private MetaCode(int code, String message) {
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
     * Linear scan over values(); for example, 10003 yields NOT_EXISTS, while a code with no
     * constant throws IllegalStateException instead of returning null.
     */
    public static MetaCode valueOf(int code) {
        for (MetaCode metaCode: MetaCode.values()) {
            if (metaCode.code == code) {
                return metaCode;
            }
        }

        throw new IllegalStateException("Unknown code: " + code);
    }

    /**
     * Only the numeric code is used, so a ReturnCode whose message differs still maps to the
     * constant with that code.
     */
    public static MetaCode valueOf(ReturnCode code) {
        return valueOf(code.code());
    }

    public ReturnCode returnCode() {
        return ReturnCode.of(code, message);
    }

    @Override
    public String toString() {
        // The text comes from the ReturnCode form rather than from the constant name.
        return returnCode().toString();
    }
}
