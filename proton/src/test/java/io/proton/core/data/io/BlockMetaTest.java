/*
 * Round-trips BlockMeta through encode and decode. It also checks that decode rejects checksum
 * data whose length disagrees with the chunk count the sizes imply. The encode helper additionally
 * asserts that the count encode returns equals the bytes written.
 */
package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BlockMetaTest {
    private static byte[] encode(BlockMeta meta) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int written = BlockMeta.encode(meta, out);
        assertEquals(written, out.size());
        return out.toByteArray();
    }

    @Test
    public void encodeThenDecodeGivesSameMeta() throws IOException {
        // 1000 bytes in chunks of 512: two CRC32C words
        BlockMeta meta = new BlockMeta(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}),
                1, 2, ChecksumType.CRC32C, 512, "3735928559", 1L << 33, 1000);
        byte[] bytes = encode(meta);
        // The encoding is the checksum bytes followed by a fixed-size trailer: 8 bytes of words
        // plus TRAILER_SIZE.
        assertEquals(8 + BlockMeta.TRAILER_SIZE, bytes.length);
        assertEquals(meta, BlockMeta.decode(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void decodeRefusesSizeDisagreeingWithWordCount() throws IOException {
        // 1500 bytes in 512-byte chunks need three CRC32C words (12 bytes), but only 8 bytes are
        // supplied. Encode still writes this, and decode must refuse it.
        BlockMeta meta = new BlockMeta(ByteBuffer.wrap(new byte[8]),
                1, 3, ChecksumType.CRC32C, 512, "", 0, 1500);
        try {
            BlockMeta.decode(new ByteArrayInputStream(encode(meta)));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Invalid checksum data array"));
        }
    }
}
