/*
 * Holds a checksum string of one of four types and exposes its algorithm name, byte length and raw
 * bytes. getBytes parses the stored string according to its type: CRC32 and CRC32C as an unsigned
 * decimal int, CRC64ECMA as an unsigned decimal long, and MD5 as hex.
 */
package io.proton.fs;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Bytes;
import io.proton.shaded.org.apache.commons.codec.DecoderException;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;

public class ProtonChecksum extends BaseChecksum {

    /**
     * The static array itself is returned by supportedChecksumTypes, so any change a caller makes
     * to it is seen by every instance.
     */
    private static final ChecksumType[] validTypes = new ChecksumType[]{
            ChecksumType.CRC32,
            ChecksumType.CRC32C,
            ChecksumType.CRC64ECMA,
            ChecksumType.MD5
    };

    public ProtonChecksum() {
    }

    public ProtonChecksum(ChecksumType checksumType, String checksum) {
        super(checksumType, checksum);
    }

    @Override
    public ChecksumType[] supportedChecksumTypes() {
        return validTypes;
    }

    public String getAlgorithmName() {
        return "PROTON-" + checksumType.name();
    }

    public int getLength() {
        // An empty checksum string reports length 0 whatever the type; otherwise the length is the
        // type's byte count.
        if ("".equals(checksum))
            return 0;
        return checksumType.bytes();
    }

    @Override
    public byte[] getBytes() {
        switch (checksumType) {
            case CRC32:
            case CRC32C:
                // The unsigned parse accepts values up to 4294967295, which do not fit a signed
                // int; that value becomes the all-ones bit pattern.
                return Bytes.toBytes(Integer.parseUnsignedInt(checksum));
            case CRC64ECMA:
                return Bytes.toBytes(Long.parseUnsignedLong(checksum));
            case MD5:
                try {
                    // A decoding failure, such as odd length or a non-hex character, is rethrown
                    // unchecked, so getBytes declares no checked exception.
                    return Hex.decodeHex(checksum);
                } catch (DecoderException e) {
                    throw new IllegalArgumentException("MD5 decode error", e);
                }
            default:
                throw new IllegalArgumentException("Unsupported checksum type " + checksumType.name());
        }
    }
}
