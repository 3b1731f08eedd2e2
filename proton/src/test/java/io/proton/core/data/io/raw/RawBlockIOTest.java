/*
 * Writes 10000 seeded random bytes to a MiniDFSCluster file and reads part of its second 4096-byte
 * block through RawBlockIO with four chunks per packet. It checks packet numbering and the
 * last-packet flag. It checks one CRC32C per 1024-byte chunk and that data starts at the chunk
 * holding the requested offset. It also checks that a read past the block's end is refused.
 */
package io.proton.core.data.io.raw;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.data.Packet;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.error.DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32C;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class RawBlockIOTest {
    @Test
    public void readAtSendsWholeChunksWithTheirChecksums() throws IOException {
        Configuration conf = new Configuration();
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        try {
            URI uri = cluster.getURI();
            conf.set("proton.ns.hdfs." + uri.getAuthority() + ".backendfs.impl", DFSBackendFS.class.getName());
            // With the 1024-byte chunks the checksum check assumes, each packet carries at most
            // 4096 bytes.
            conf.setInt(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET.key(), 4);
            byte[] file = new byte[10000];
            // A fixed seed makes the file content the same on every run.
            new Random(7).nextBytes(file);
            try (OutputStream out = cluster.getFileSystem().create(new Path("/f"))) {
                out.write(file);
            }
            try (BackendFSPool pool = new BackendFSPool(Conf.copyOf(conf))) {
                RawBlockIO io = new RawBlockIO(pool, Conf.copyOf(conf));
                // the second block of 4096-byte blocks, from 1000 in it to the end of the file
                BlockKey key = BlockKey.of(1, uri + "/f", "", 4096, 5904);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (PacketReader reader = io.readAt(key, 1000, 4904)) {
                    // The read widens to the block start, since offset 1000 lies in chunk 0. That
                    // gives 5904 bytes, split 4096 + 1808: exactly two packets, numbered 0 and 1,
                    // and only the second is marked last.
                    for (int seq = 0; seq < 2; seq++) {
                        Packet p = reader.next();
                        assertEquals(seq, p.header().seqNo());
                        assertEquals(seq == 1, p.header().lastPacket());
                        // Copies only dataLen bytes of the packet's backing array.
                        byte[] bytes = Arrays.copyOf(p.data().array(), p.header().dataLen());
                        // One 4-byte word per 1024-byte chunk, rounded up: 4096 bytes give 4 words
                        // and 1808 give 2.
                        ByteBuffer expected = ByteBuffer.allocate(4 * ((bytes.length + 1023) / 1024));
                        for (int off = 0; off < bytes.length; off += 1024) {
                            CRC32C crc = new CRC32C();
                            crc.update(bytes, off, Math.min(1024, bytes.length - off));
                            expected.putInt((int) crc.getValue());
                        }
                        // flip makes the expected buffer readable from 0, so it can equal the
                        // packet's checksum buffer.
                        assertEquals(expected.flip(), p.checksums());
                        data.write(bytes);
                    }
                    // Once the last packet is taken, next returns null.
                    assertNull(reader.next());
                }
                // from the chunk holding offset 5096 of the file to its short last chunk
                assertArrayEquals(Arrays.copyOfRange(file, 4096, 10000), data.toByteArray());
                // 1000 + 5000 = 6000 runs past the block's 5904 bytes, so readAt throws
                // DataException.
                assertThrows(DataException.class, () -> io.readAt(key, 1000, 5000));
            }
        } finally {
            cluster.shutdown();
        }
    }
}
