/*
 * Namespace.of reads its block size from the "block-size" key. It accepts sizes from 512 up to 512
 * MiB inclusive and names without a slash, and throws IllegalArgumentException otherwise. asKey
 * joins scheme and name as a URI.
 */
package io.proton.core.entity;

import io.proton.common.conf.Conf;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class NamespaceTest {
    private static Namespace of(String name, int blockSize) {
        Configuration conf = new Configuration(false);
        conf.setInt("block-size", blockSize);
        return Namespace.of((short) 1, "hdfs", name, Conf.copyOf(conf));
    }

    @Test
    public void ofRefusesBadBlockSizesAndNames() {
        Namespace ns = of("ns1", 512);
        assertEquals(512, ns.blockSize());
        assertEquals("hdfs://ns1", ns.asKey());
        // The upper bound itself is accepted.
        of("ns1", 512 * 1024 * 1024);

        // Each pair is a name and a block size: one below the minimum, one above the maximum, and
        // a name containing a slash.
        String[][] bad = {{"ns1", "511"}, {"ns1", String.valueOf(512 * 1024 * 1024 + 1)}, {"a/b", "4096"}};
        for (String[] b : bad) {
            try {
                of(b[0], Integer.parseInt(b[1]));
                // Reached only if of accepts the pair; the message names the failing case.
                fail(b[0] + " " + b[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
