/*
 * Carries a file checksum as raw bytes decoded from a hex string and reports them under a fixed
 * algorithm name. Its Writable form is the byte count followed by the bytes, which readFields
 * reads back into a new array.
 */
package io.proton.fs;

import io.proton.shaded.org.apache.commons.codec.DecoderException;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.FileChecksum;

/**
 * The checksum the meta server keeps for a file: the hex string of the backend's file checksum.
 */
public class CoreChecksum extends FileChecksum {
    private static final String ALGORITHM = "PROTON";

    private byte[] bytes;

    public CoreChecksum(String checksum) {
        try {
            // For example "0a1f" decodes to two bytes; an odd length or a non-hex character makes
            // decodeHex throw, which is rethrown as IllegalArgumentException.
            this.bytes = Hex.decodeHex(checksum);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Checksum is not hex: " + checksum, e);
        }
    }

    @Override
    public String getAlgorithmName() {
        return ALGORITHM;
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The length prefix lets readFields size its array before reading the bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        bytes = new byte[in.readInt()];
        in.readFully(bytes);
    }
}
