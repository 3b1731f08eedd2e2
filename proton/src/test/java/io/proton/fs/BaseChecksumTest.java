/*
 * BaseChecksum.create picks a FileChecksum class from proton.fs.checksum.getter.impl and a type
 * from proton.hdfs.checksum.type. It then builds the checksum from the status's checksum string.
 * It returns null when the length is shorter than the file or the type is unset or NULL. It also
 * returns null when the string is empty or the class does not support the type.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BaseChecksumTest {
    private static final Path FILE = new Path("hdfs://nn1/f");

    private static FileChecksum create(String type, String impl, String checksum, long length) {
        Configuration conf = new Configuration(false);
        if (type != null) {
            conf.set("proton.hdfs.checksum.type", type);
        }
        if (impl != null) {
            conf.set("proton.fs.checksum.getter.impl", impl);
        }
        // The file is 10 bytes long and carries the given checksum string.
        RawFileStatus status = new RawFileStatus(10, false, 512, 0, FILE, "u", checksum);
        return BaseChecksum.create(Conf.copyOf(conf), status, length);
    }

    @Test
    public void createPicksClassByConfiguredTypeAndImpl() {
        // With no impl configured, ProtonChecksum is used. The decimal string 4294967295 becomes
        // four 0xFF bytes.
        FileChecksum proton = create("crc32c", null, "4294967295", 10);
        assertEquals(ProtonChecksum.class, proton.getClass());
        assertEquals("PROTON-CRC32C", proton.getAlgorithmName());
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, proton.getBytes());
        // CRC64ECMA holds the same value in 8 bytes, with the upper four bytes zero.
        assertArrayEquals(new byte[]{0, 0, 0, 0, -1, -1, -1, -1},
                create("CRC64ECMA", null, "4294967295", 10).getBytes());
        // A 32-digit hex MD5 string gives a 16-byte checksum.
        assertEquals(16, create("MD5", null, "b5c859dd7b8748cd4f102815f71f60fc", 10).getLength());

        // A length of 20, past the file's 10 bytes, still gives a checksum; only a shorter length
        // gives null.
        FileChecksum hdfs = create("CRC32", HDFSChecksum.class.getName(), "1", 20);
        assertEquals(HDFSChecksum.class, hdfs.getClass());
        assertEquals("COMPOSITE-CRC32", hdfs.getAlgorithmName());
        assertArrayEquals(new byte[]{0, 0, 0, 1}, hdfs.getBytes());
    }

    @Test
    public void createGivesNullWhenNoChecksumApplies() {
        assertNull(create("CRC32C", null, "1", 9)); // shorter than the file
        assertNull(create(null, null, "1", 10)); // hdfs has no default type
        assertNull(create("NULL", null, "1", 10));
        assertNull(create("CRC32C", null, "", 10));
        assertNull(create("MD5", HDFSChecksum.class.getName(), "00", 10)); // unsupported type
    }
}
