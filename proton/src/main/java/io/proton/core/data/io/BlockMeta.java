/*
 * Serializes and parses block metadata laid out as the raw per-chunk checksum bytes followed by a
 * fixed 128-byte trailer. encode writes the checksums, then the version, the checksum word count,
 * the checksum type byte, the chunk size, the length-prefixed file checksum, the offset in the
 * file and the block size, and zero-pads the trailer to full size. decode reads the whole stream
 * and takes everything before the last 128 bytes as checksum data. It then reads the trailer
 * fields in the same order and cross-checks them before building the value.
 */
package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Meta data for a block. It contains a list of chunk checksums,
 * chunk size and checksum algorithm type.
 */
public class BlockMeta {
    /**
     * Fixed trailer length: encode pads up to it, and decode finds the start of the trailer by
     * subtracting it from the total size.
     */
    public static final int TRAILER_SIZE = 128;
    public static final int DEFAULT_FORMAT_VERSION = 1;
    public static final int MIN_FORMAT_VERSION = 1;
    public static final int MAX_FORMAT_VERSION = 1;

    /**
     * Holds checksumWords checksums, each checksumType.bytes() long; equals and hashCode compare
     * only its remaining bytes, so its position matters.
     */
    private final ByteBuffer checksumData;
    private final int formatVersion;
    private final int checksumWords;
    private final ChecksumType checksumType;
    private final int chunkSize;
    private final String fileChecksum;
    private final long offsetInFile;
    private final int numBytes;

    public BlockMeta(ByteBuffer checksumData, int formatVersion, int checksumWords, ChecksumType checksumType, int chunkSize, String fileChecksum, long offsetInFile, int numBytes) {
        this.checksumData = checksumData;
        this.formatVersion = formatVersion;
        this.checksumWords = checksumWords;
        this.checksumType = checksumType;
        this.chunkSize = chunkSize;
        this.fileChecksum = fileChecksum;
        this.offsetInFile = offsetInFile;
        this.numBytes = numBytes;
    }

    public ByteBuffer checksumData() { return this.checksumData; }
    public int formatVersion() { return this.formatVersion; }
    public int checksumWords() { return this.checksumWords; }
    public ChecksumType checksumType() { return this.checksumType; }
    public int chunkSize() { return this.chunkSize; }
    public String fileChecksum() { return this.fileChecksum; }
    public long offsetInFile() { return this.offsetInFile; }
    public int numBytes() { return this.numBytes; }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof BlockMeta)) {
            return false;
        }

        BlockMeta that = (BlockMeta)other;

        return Objects.equals(this.checksumData, that.checksumData) &&
                Objects.equals(this.formatVersion, that.formatVersion) &&
                Objects.equals(this.checksumWords, that.checksumWords) &&
                Objects.equals(this.checksumType, that.checksumType) &&
                Objects.equals(this.chunkSize, that.chunkSize) &&
                Objects.equals(this.fileChecksum, that.fileChecksum) &&
                Objects.equals(this.offsetInFile, that.offsetInFile) &&
                Objects.equals(this.numBytes, that.numBytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(checksumData, formatVersion, checksumWords, checksumType, chunkSize, fileChecksum, offsetInFile, numBytes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("checksumData", checksumData)
                .add("formatVersion", formatVersion)
                .add("checksumWords", checksumWords)
                .add("checksumType", checksumType)
                .add("chunkSize", chunkSize)
                .add("fileChecksum", fileChecksum)
                .add("offsetInFile", offsetInFile)
                .add("blockNumBytes", numBytes)
                .toString();
    }

    /**
     * Consumes the stream to its end, so the stream must hold exactly one encoded meta; each
     * failed check throws IllegalStateException from Preconditions.
     */
    public static BlockMeta decode(InputStream in) throws IOException {
        byte[] metaData = IOUtils.toByteArray(in);
        Preconditions.checkState(metaData.length >= TRAILER_SIZE,
                "Block meta byte size %s must be >= %s", metaData.length, TRAILER_SIZE);

        int off = metaData.length - TRAILER_SIZE;

        // The checksum data shares the array read from the stream instead of copying it, and its
        // limit is set at the start of the trailer.
        ByteBuffer checksumData = ByteBuffer.wrap(metaData, 0, off);

        int formatVersion = Bytes.toInt(metaData, off);
        Preconditions.checkState(formatVersion >= MIN_FORMAT_VERSION &&
                        formatVersion <= MAX_FORMAT_VERSION,
                "Format version %s must be in range [%s, %s]", formatVersion, MIN_FORMAT_VERSION, MAX_FORMAT_VERSION);
        off += Integer.BYTES;

        int checksumWords = Bytes.toInt(metaData, off);
        Preconditions.checkState(checksumWords >= 0,
                "Checksum words %s must be >= 0", checksumWords);
        off += Integer.BYTES;

        byte checksumTypeByte = Bytes.toByte(metaData, off);
        ChecksumType checksumType = ChecksumType.valueOf(checksumTypeByte);
        // The checksum area must be exactly the word count times the checksum width; for example,
        // 3 words of a 4-byte checksum need 3 * 4 + 128 = 140 meta bytes in total.
        Preconditions.checkState(checksumType.bytes() * checksumWords + TRAILER_SIZE == metaData.length,
                "Invalid checksum data array. checksum bytes: %s, checksum words: %s, trailer size: %s, meta size: %s", checksumType.bytes(), checksumWords, TRAILER_SIZE, metaData.length);
        off += Byte.BYTES;

        int chunkSize = Bytes.toInt(metaData, off);
        Preconditions.checkState(chunkSize > 0,
                "Chunk size %s must be > 0", chunkSize);
        off += Integer.BYTES;

        // The bound below subtracts 16 from the bytes left at this point: 4 for this length field
        // itself, plus the 8-byte offset and the 4-byte block size that follow the string.
        int fChecksumBytes = Bytes.toInt(metaData, off);
        // The file checksum, the offset (8) and the block size (4) must fit in the rest of the trailer.
        Preconditions.checkState(fChecksumBytes >= 0 && fChecksumBytes <= metaData.length - off - 16,
                "File checksum size %s must be in range [0, %s]", fChecksumBytes, metaData.length - off - 16);
        off += Integer.BYTES;

        String fileChecksum = Bytes.toString(metaData, off, fChecksumBytes);
        off += fChecksumBytes;

        long offsetInFile = Bytes.toLong(metaData, off);
        Preconditions.checkState(offsetInFile >= 0,
                "Offset %s in file must be >=0", offsetInFile);
        off += Long.BYTES;

        int numBytes = Bytes.toInt(metaData, off);
        Preconditions.checkState(numBytes >= 0,
                "Block size %s must be >= 0", numBytes);
        off += Integer.BYTES;

        // The trailer fields take 29 bytes plus the file checksum string; the bytes after them up
        // to the end are padding and are never read.
        Preconditions.checkState(off <= metaData.length, "Trailer size cannot be >= %s, off: %s", TRAILER_SIZE, off);

        // Sanity check
        int expectedChecksumWords = numBytes / chunkSize + (numBytes % chunkSize == 0 ? 0 : 1);
        // Checks the word count against a ceiling division of block size by chunk size: numBytes
        // 10000 with chunkSize 4096 gives 2 full chunks and one partial chunk, so 3 words, while
        // numBytes 0 requires 0 words.
        Preconditions.checkState(expectedChecksumWords == checksumWords,
                "Unexpected checksum words, expected: %s, actual: %s", expectedChecksumWords, checksumWords);
        int expectedChecksumDataSize = checksumWords * checksumType.bytes();
        Preconditions.checkState(expectedChecksumDataSize == checksumData.remaining(),
                "Unexpected checksum data size, expected: %s, actual: %s", expectedChecksumDataSize, checksumData.remaining());

        return new BlockMeta(checksumData, formatVersion, checksumWords, checksumType, chunkSize, fileChecksum, offsetInFile, numBytes);
    }

    /**
     * Writes the fields in the exact order decode reads them, so a change to one side must be
     * mirrored in the other; a null meta or a null file checksum throws NullPointerException.
     */
    public static int encode(BlockMeta blockMeta, OutputStream out) throws IOException {
        Preconditions.checkNotNull(blockMeta, "Block meta cannot be null");

        ByteBuffer checksumData = blockMeta.checksumData;
        // Writes straight from the backing array, offset by arrayOffset plus position, so the
        // buffer must be array-backed, and its position is left unchanged.
        out.write(checksumData.array(), checksumData.position() + checksumData.arrayOffset(), checksumData.remaining());

        int trailerSize = 0;
        out.write(Bytes.toBytes(blockMeta.formatVersion));
        trailerSize += Integer.BYTES;

        out.write(Bytes.toBytes(blockMeta.checksumWords));
        trailerSize += Integer.BYTES;

        out.write(blockMeta.checksumType.value());
        trailerSize += Byte.BYTES;

        out.write(Bytes.toBytes(blockMeta.chunkSize));
        trailerSize += Integer.BYTES;

        Preconditions.checkNotNull(blockMeta.fileChecksum, "File checksum cannot be null");
        // The length prefix counts the string's characters; the limit of 64 keeps the trailer
        // within 128 bytes, since the 29 fixed bytes plus 64 make at most 93.
        int fChecksumBytes = blockMeta.fileChecksum.length();
        Preconditions.checkState(fChecksumBytes <= 64,
                "File checksum bytes %s must be <= 64", fChecksumBytes);
        out.write(Bytes.toBytes(fChecksumBytes));
        trailerSize += Integer.BYTES;

        out.write(Bytes.toBytes(blockMeta.fileChecksum));
        trailerSize += fChecksumBytes;

        out.write(Bytes.toBytes(blockMeta.offsetInFile));
        trailerSize += Long.BYTES;

        out.write(Bytes.toBytes(blockMeta.numBytes));
        trailerSize += Integer.BYTES;

        // After this guard the rest of the trailer is zero-filled; with a 40-character checksum
        // the fields take 69 bytes and 59 zero bytes follow.
        Preconditions.checkState(trailerSize <= TRAILER_SIZE,
                "Wrote trailer size %s must be <= %s", trailerSize, TRAILER_SIZE);

        // Pad with zeros
        out.write(new byte[TRAILER_SIZE - trailerSize]);

        // For 12 checksum bytes this returns 12 + 128 = 140, the size decode requires for 3 words
        // of a 4-byte checksum.
        return checksumData.remaining() + TRAILER_SIZE;
    }
}
