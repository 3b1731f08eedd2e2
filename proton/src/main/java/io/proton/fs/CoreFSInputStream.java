/*
 * Hadoop input stream that reads a file's blocks through block readers, using a status and block
 * list fetched once from the metadata client in the constructor. seek only records the wanted
 * position in nextReadPos. The next sequential read then either skips forward inside the open
 * reader or opens a new reader at the block that holds that position. Each read returns bytes from
 * one block at most, and moves to the next block when the current reader is exhausted. Positional
 * reads build a separate PositionalReader per call and leave the sequential state untouched.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.FSUtils;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.BlockReader;
import io.proton.core.data.client.BlockReaderFactory;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.client.DefaultBlockReaderFactory;
import io.proton.core.data.client.PositionalReader;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.MetaClient;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.primitives.Ints;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.Path;

public class CoreFSInputStream extends FSInputStream {

  private final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Largest forward gap, in bytes, that read covers by skipping in the open reader instead of
   * opening a new one.
   */
  private final long forwardSeekLimit;
  private final FileStatus fileStatus;
  private final int blockSize;
  private final List<BlockInfo> blocks;
  private final BlockReaderFactory blockReaderFactory;

  // mutable state
  private BlockInfo currBlock;
  /**
   * currReadPos is where currReader currently stands in the file and nextReadPos is where the
   * caller wants the next byte from; they differ only after a seek, and both start at 0.
   */
  private BlockReader currReader;
  private long currReadPos;
  private long nextReadPos;

  public CoreFSInputStream(
      MetaClient metaClient,
      Conf conf,
      Path path,
      ConnPool<Endpoint, Peer> peerPool,
      BackendFS bfs) throws IOException {
    this.forwardSeekLimit = conf.get(ConfKeys.CLIENT_FORWARD_SEEK_LIMIT);
    this.fileStatus = metaClient.getFileStatus(path.toString());
    this.blockSize = fileStatus.blockSize();
    this.blocks = metaClient.getBlocks(path.toString(), 0, fileStatus.length());
    this.blockReaderFactory = new DefaultBlockReaderFactory(conf, peerPool, bfs);
  }

  @Override
  public long getPos() {
    return nextReadPos;
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    checkNotClosed();
    return false;
  }

  @Override
  public synchronized void seek(long newPos) throws IOException {
    checkNotClosed();
    if (newPos < 0) {
      throw new EOFException(
          "Cannot seek to a negative offset " + newPos);
    }
    // Seeking past the end is clamped to the file length, so the following read returns -1 instead
    // of failing.
    if (newPos > this.fileStatus.length()) {
      newPos = this.fileStatus.length();
    }
    nextReadPos = newPos;
  }

  @Override
  public synchronized int read() throws IOException {
    checkNotClosed();

    byte[] b = new byte[1];
    int read = read(b, 0, 1);
    if (read < 0) {
      return -1;
    } else {
      // Masking maps the signed byte to 0..255, so a data byte 0xFF returns 255 and cannot be
      // mistaken for the -1 end marker.
      return b[0] & 0xff;
    }
  }

  @Override
  public int read(long position, byte[] buffer, int offset, int length)
      throws IOException {
    checkNotClosed();
    if (position < 0) {
      throw new EOFException("position is negative");
    }
    FSUtils.checkReadParameters(buffer, offset, length);
    if (length == 0) {
      return 0;
    }
    ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
    // Not synchronized and works on a fresh reader each call, so it neither uses nor moves the
    // sequential position.
    PositionalReader reader = new PositionalReader(blockReaderFactory, fileStatus, blocks);
    return reader.pread(position, bb);
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length)
      throws IOException {
    checkNotClosed();
    FSUtils.checkReadParameters(buffer, offset, length);
    if (length == 0) {
      return 0;
    }

    if (nextReadPos >= this.fileStatus.length()) {
      return -1;
    }

    // Start of the block holding currReadPos; with blockSize 128 and currReadPos 300 this is 256.
    long blockStart = (currReadPos / blockSize) * blockSize;

    // Skips in place only when the target is ahead, within the seek limit and no further than the
    // current block's end; e.g. limit 64, currReadPos 300 and nextReadPos 340 skip 40 bytes, but a
    // backward seek or a 100-byte jump reopens.
    if (currReader != null &&
        nextReadPos >= currReadPos &&
        nextReadPos - currReadPos <= forwardSeekLimit &&
        nextReadPos <= blockStart + blockSize) { // short forward seek: skip within the current reader
      int forward = (int) (nextReadPos - currReadPos);
      int skipped = currReader.skip(forward);
      // A short skip means the reader hit its end before the target, so the block is reopened
      // directly at nextReadPos.
      if (skipped < forward) { // reaches EOF
        openBlockAtPos(nextReadPos);
      }
    } else {
      openBlockAtPos(nextReadPos);
    }
    currReadPos = nextReadPos;

    // The reader sits at the end of its block, either after consuming it or after landing exactly
    // on a block boundary, so reading moves to the following block; when there is none the stream
    // reports EOF.
    if (currBlock.numBytes() - currReader.pos() == 0) {
      // blockReader's pos equals block's length
      if (!openNextBlock()) {
        return -1;
      }
    }

    // Caps the request at what is left in the current block, so a read never crosses a block
    // boundary and callers can get fewer bytes than asked.
    int need = Math.min(length, currBlock.numBytes() - currReader.pos());
    int actual = currReader.read(buffer, offset, need);
    // A negative result means the reader returned EOF; the position is left as is and -1 is passed
    // to the caller.
    if (actual >= 0) {
      currReadPos += actual;
    }

    nextReadPos = currReadPos;
    return actual;
  }

  private boolean openNextBlock() throws IOException {
    // Rounds currReadPos up to a block index; with blockSize 128, position 256 gives block 2 and
    // position 300 gives block 3.
    int nextBlockIndex = (int) (currReadPos % blockSize == 0 ? currReadPos / blockSize : currReadPos / blockSize + 1);
    if (nextBlockIndex >= blocks.size()) {
      return false;
    }

    openBlockAtPos((long) nextBlockIndex * blockSize);
    return true;
  }

  private void openBlockAtPos(long pos) throws IOException {
    // Assumes blocks are in file order and that every block except the last holds exactly
    // blockSize bytes, so the index is simply pos / blockSize.
    int blockNum = (int) (pos / blockSize);
    openBlock(blocks.get(blockNum), pos);
  }

  private void openBlock(BlockInfo block, long pos) throws IOException {
    Preconditions.checkArgument(pos >= 0 && pos <= fileStatus.length(),
        "Target pos should be in range [0, %s]", fileStatus.length());

    // Offset inside the block where reading starts; pos 300 with blockSize 128 gives 44, and the
    // request then covers the 84 bytes from there to the end of a full block.
    int posInBlock = (int) (pos % blockSize);

    currBlock = block;
    // The previous reader is closed before it is replaced, so at most one block reader stays open.
    if (currReader != null) {
      currReader.close();
    }

    ReadBlockRequest request = ReadBlockRequest.of(
        block.blockId(),
        fileStatus.src(),
        fileStatus.checksum(),
        block.offset(),
        block.numBytes(),
        posInBlock,
        block.numBytes() - posInBlock);
    currReader = blockReaderFactory.newChainReader(request, block);
    // The reader must be initialized before the next skip or read uses it.
    currReader.initialize();
  }

  @Override
  public void close() throws IOException {
    // compareAndSet makes only the first close call release the reader; later calls do nothing.
    if (closed.compareAndSet(false, true) && currReader != null) {
      currReader.close();
    }
  }

  @Override
  public synchronized int available() throws IOException {
    checkNotClosed();
    // Remaining bytes can exceed the int range, so the value is saturated to Integer.MAX_VALUE
    // instead of wrapping to a negative number.
    return Ints.saturatedCast(fileStatus.length() - nextReadPos);
  }

  private void checkNotClosed() throws IOException {
    if (closed.get()) {
      throw new IOException("Stream is closed!");
    }
  }
}
