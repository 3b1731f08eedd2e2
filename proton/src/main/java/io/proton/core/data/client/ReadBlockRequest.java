/*
 * Holds an immutable, validated description of a byte range to read from one block of a file, and
 * converts it to and from the DataServerProto message. Instances come only from of, which checks
 * every field, so a request always has offsetInBlock within [0, numBytes] and offsetInBlock +
 * length at most numBytes. Equality and hashing cover all seven fields. toReadBlockRequest sends
 * decoded messages back through of, so a message with bad values fails with
 * IllegalArgumentException instead of yielding a request.
 */
package io.proton.core.data.client;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.proto.generated.DataServerProto;

import java.util.Objects;

public class ReadBlockRequest {
  // block id, start from 0
  private final long blockId;
  // file path
  private final String src;
  // file checksum
  private final String fileChecksum;
  // offset in file
  private final long offsetInFile;
  // number of bytes in the block
  private final int numBytes;
  // offset in block
  private final int offsetInBlock;
  // the length of bytes to read
  private final int length;

  /**
   * Private so that no instance can skip the checks in of.
   */
  private ReadBlockRequest(long blockId, String src, String fileChecksum,
                           long offsetInFile, int numBytes, int offsetInBlock, int length) {
    this.blockId = blockId;
    this.src = src;
    this.fileChecksum = fileChecksum;
    this.offsetInFile = offsetInFile;
    this.numBytes = numBytes;
    this.offsetInBlock = offsetInBlock;
    this.length = length;
  }

  public static ReadBlockRequest of(long blockId, String src, String fileChecksum,
                                    long offsetInFile, int numBytes,
                                    int offsetInBlock, int length) {
    Preconditions.checkArgument(blockId >= 0, "Invalid blockId, it should >= 0");
    Preconditions.checkArgument(src != null, "src should not be null");
    Preconditions.checkArgument(fileChecksum != null, "fileChecksum should not be null");
    Preconditions.checkArgument(offsetInFile >= 0, "offsetInFile should be >= 0");
    Preconditions.checkArgument(numBytes >= 0, "numBytes should be >= 0");
    // An offsetInBlock equal to numBytes is accepted and then forces length to 0; for example,
    // numBytes 100 and offsetInBlock 30 allow a length from 0 to 70.
    Preconditions.checkArgument(offsetInBlock >= 0 && offsetInBlock <= numBytes, "offsetInBlock should be in range [0, %s]", numBytes);
    // offsetInBlock has already been checked to be at most numBytes, so the upper bound is taken as
    // length <= numBytes - offsetInBlock, which cannot overflow as offsetInBlock + length can.
    Preconditions.checkArgument(length >= 0 && length <= numBytes - offsetInBlock, "length should be in range [0, %s]", (numBytes - offsetInBlock));
    return new ReadBlockRequest(blockId, src, fileChecksum, offsetInFile, numBytes, offsetInBlock, length);
  }

  public long blockId() {
    return blockId;
  }

  public String src() {
    return src;
  }

  public String fileChecksum() {
    return fileChecksum;
  }

  public long offsetInFile() {
    return offsetInFile;
  }

  public int numBytes() {
    return numBytes;
  }

  public int offsetInBlock() {
    return offsetInBlock;
  }

  public int length() {
    return length;
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal requests hash alike.
    return Objects.hash(blockId, src, fileChecksum, offsetInFile, numBytes, offsetInBlock, length);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReadBlockRequest)) {
      return false;
    }
    ReadBlockRequest that = (ReadBlockRequest) o;
    // Objects.equals boxes the primitive fields here; for them the result is the same as comparing
    // with ==.
    return Objects.equals(blockId, that.blockId)
        && Objects.equals(src, that.src)
        && Objects.equals(fileChecksum, that.fileChecksum)
        && Objects.equals(offsetInFile, that.offsetInFile)
        && Objects.equals(numBytes, that.numBytes)
        && Objects.equals(offsetInBlock, that.offsetInBlock)
        && Objects.equals(length, that.length);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("blockId", blockId)
        .add("src", src)
        .add("fileChecksum", fileChecksum)
        .add("offsetInFile", offsetInFile)
        .add("numBytes", numBytes)
        .add("offsetInBlock", offsetInBlock)
        .add("length", length)
        .toString();
  }

  /**
   * Copies every field into the protobuf message; the block's offset in the file and its size go
   * into the blockOffsetInFile and blockNumBytes fields.
   */
  public static DataServerProto.ReadBlockRequest toReadBlockRequestPB(ReadBlockRequest request) {
    return DataServerProto.ReadBlockRequest.newBuilder()
        .setBlockId(request.blockId)
        .setSrc(request.src)
        .setFileChecksum(request.fileChecksum)
        .setBlockOffsetInFile(request.offsetInFile)
        .setBlockNumBytes(request.numBytes)
        .setOffsetInBlock(request.offsetInBlock)
        .setLength(request.length)
        .build();
  }

  /**
   * Inverse of toReadBlockRequestPB: a request converted there and back compares equal to the
   * original.
   */
  public static ReadBlockRequest toReadBlockRequest(DataServerProto.ReadBlockRequest requestPB) {
    return ReadBlockRequest.of(requestPB.getBlockId(),
        requestPB.getSrc(),
        requestPB.getFileChecksum(),
        requestPB.getBlockOffsetInFile(),
        requestPB.getBlockNumBytes(),
        requestPB.getOffsetInBlock(),
        requestPB.getLength());
  }
}
