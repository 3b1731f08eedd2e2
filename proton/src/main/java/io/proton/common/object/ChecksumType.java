/*
 * Enumerates checksum algorithms, each pairing a one-byte stored code with its digest length in
 * bytes. valueOf(byte) maps a stored code back to its constant by linear scan.
 * getConfiguredChecksumType reads a per-scheme setting first, then falls back to a scheme default,
 * or to NULL for other schemes.
 */
package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ChecksumType {
    NULL((byte) 0x00, 0),
    CRC32((byte) 0x01, 4),
    CRC32C((byte) 0x02, 4),
    CRC64ECMA((byte) 0x03, 8),
    MD5((byte) 0x04, 16);

    private static final Logger LOG = LoggerFactory.getLogger(ChecksumType.class);

    private final byte value;
    private final int bytes;

    ChecksumType(byte value, int bytes) {
        this.value = value;
        this.bytes = bytes;
    }

    public byte value() {
        return this.value;
    }

    public int bytes() {
        return this.bytes;
    }
    /**
     * Overloads the generated valueOf(String): for example 0x03 yields CRC64ECMA, while an
     * unlisted code such as 0x07 throws.
     */
    public static ChecksumType valueOf(byte value) {
        for (ChecksumType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalStateException("Unknown checksum type with value: " + value);
    }

    /**
     * Scans all constants on each call; with the current table it returns 16, from MD5.
     */
    public static int maxBytes() {
        int maxBytes = 0;
        for (ChecksumType t : values()) {
            maxBytes = Math.max(maxBytes, t.bytes());
        }
        return maxBytes;
    }

    public static ChecksumType getConfiguredChecksumType(Conf conf, String scheme) {
        // The key is formatted with the scheme, giving each filesystem scheme its own setting.
        String checksumTypeValue = conf.get(ConfKeys.FS_CHECKSUM_TYPE.format(scheme));
        if (checksumTypeValue != null) {
            // Upper-casing lets "crc32c" match CRC32C, and a name with no matching constant makes
            // Enum.valueOf throw IllegalArgumentException.
            return ChecksumType.valueOf(checksumTypeValue.toUpperCase());
        }

        // scheme must be non-null here, because equals is called on it.
        if (scheme.equals("tos")) {
            return CRC64ECMA;
        } else if (scheme.equals("filestore")) {
            return MD5;
        } else {
            LOG.warn("Scheme {} doesn't configure any checksum type nor has any default checksum type. Use NULL as default checksum type.", scheme);
            return NULL;
        }
    }
}
