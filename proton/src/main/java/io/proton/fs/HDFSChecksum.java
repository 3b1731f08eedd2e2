/*
 * Checksum type that accepts only CRC32 and CRC32C, names its algorithm COMPOSITE- plus the type,
 * and turns the stored decimal string into checksum bytes.
 */
package io.proton.fs;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Bytes;

public class HDFSChecksum extends BaseChecksum {

  private static final ChecksumType[] validTypes = {
      ChecksumType.CRC32,
      ChecksumType.CRC32C,
  };

  /**
   * Leaves the base defaults (type NULL, empty checksum) so readFields can fill the object
   * afterwards.
   */
  public HDFSChecksum() {
  }

  public HDFSChecksum(ChecksumType checksumType, String checksum) {
    super(checksumType, checksum);
  }

  @Override
  public ChecksumType[] supportedChecksumTypes() {
    return validTypes;
  }

  @Override
  public String getAlgorithmName() {
    return "COMPOSITE-" + checksumType.name();
  }

  @Override
  public int getLength() {
    // The empty default checksum reports length 0 instead of the width of its type.
    if ("".equals(checksum)) {
      return 0;
    }
    return checksumType.bytes();
  }

  /** Returns the checksum value as bytes. */
  @Override
  public byte[] getBytes() {
    switch (checksumType) {
      case CRC32: // fall through
      case CRC32C:
        // Parsed as unsigned, so a CRC above Integer.MAX_VALUE such as 4000000000 still fits in
        // the 32-bit int before conversion.
        return Bytes.toBytes(Integer.parseUnsignedInt(checksum));
      default:
        throw new IllegalArgumentException("Unsupported checksum type " + checksumType.name());
    }
  }
}
