/*
 * Serves one ReadBlockRequest by opening the backend file at the requested range and handing out
 * its bytes, while pos tracks offsets inside the block for pos(); initialize must run before read
 * or skip, since both use the opened stream.
 */
package io.proton.core.data.client;

import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.FSInputStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a block range straight from the backend file system, without chunk checksums.
 */
class RawBlockReader implements BlockReader {
  private final ReadBlockRequest request;
  private final BackendFS bfs;
  /**
   * One past the last requested byte within the block: with offsetInBlock 100 and length 50, pos
   * runs from 100 up to 150.
   */
  private final int end;
  private int pos;
  private FSInputStream in;

  RawBlockReader(ReadBlockRequest request, BackendFS bfs) {
    this.request = request;
    this.bfs = bfs;
    this.pos = request.offsetInBlock();
    this.end = request.offsetInBlock() + request.length();
  }

  @Override
  public void initialize() throws IOException {
    // The first byte's file offset is offsetInFile plus offsetInBlock, and the range covers length
    // bytes from there.
    Range range = Range.of(request.offsetInFile() + request.offsetInBlock(), request.length());
    in = bfs.open(request.src(), request.fileChecksum(), range);
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    if (pos >= end) {
      return -1;
    }
    // Capped at end - pos so the stream is never read past the range, even when the caller asks
    // for more.
    int n = in.read(buf, off, Math.min(len, end - pos));
    // A negative count before end means the file is shorter than the request said, so it is an
    // error rather than a normal end.
    if (n < 0) {
      throw new EOFException("Backend file ended at " + pos + " of " + request);
    }
    pos += n;
    return n;
  }

  @Override
  public int skip(int n) throws IOException {
    int skipped = (int) in.skip(Math.min(n, end - pos));
    pos += skipped;
    return skipped;
  }

  @Override
  public int pos() {
    return pos;
  }

  @Override
  public void close() throws IOException {
    if (in != null) {
      in.close();
    }
  }
}
