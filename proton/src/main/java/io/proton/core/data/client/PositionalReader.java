package io.proton.core.data.client;

import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads at a position of a file without any stream state: every block the read touches is read
 * through a chain reader of its own.
 */
public class PositionalReader {
  private final BlockReaderFactory factory;
  private final FileStatus file;
  private final List<BlockInfo> blocks;

  public PositionalReader(BlockReaderFactory factory, FileStatus file, List<BlockInfo> blocks) {
    this.factory = factory;
    this.file = file;
    this.blocks = blocks;
  }

  /**
   * Fills buf (an array-backed buffer) from the position on until it is full or the file ends.
   * Returns the bytes read, or -1 when the position is at or past the end of the file.
   */
  public int pread(long position, ByteBuffer buf) throws IOException {
    if (position >= file.length()) {
      return -1;
    }
    int total = 0;
    // Blocks are visited in list order, and only the block holding position + total is read, so a
    // read that crosses blocks relies on the list being sorted by offset. For example, with blocks
    // [0,100) and [100,200), position 90 and 30 bytes of room, 10 bytes come from the first block
    // and 20 from the second at offsetInBlock 0.
    for (BlockInfo blk : blocks) {
      long pos = position + total;
      if (!buf.hasRemaining()) {
        break;
      }
      if (pos < blk.offset() || pos >= blk.offset() + blk.numBytes()) {
        continue;
      }
      int offInBlock = (int) (pos - blk.offset());
      int len = Math.min(buf.remaining(), blk.numBytes() - offInBlock);
      ReadBlockRequest request = ReadBlockRequest.of(blk.blockId(), file.src(), file.checksum(),
          blk.offset(), blk.numBytes(), offInBlock, len);
      try (BlockReader reader = factory.newChainReader(request, blk)) {
        reader.initialize();
        // Relies on a reader never returning -1 before its range ends.
        while (len > 0) {
          int n = reader.read(buf.array(), buf.arrayOffset() + buf.position(), len);
          buf.position(buf.position() + n);
          len -= n;
          total += n;
        }
      }
    }
    return total;
  }
}
