package io.proton.core.data.client;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the byte range of a block that its ReadBlockRequest names. A reader never returns -1
 * before the end of its range: a range it cannot finish is an IOException.
 */
public interface BlockReader extends Closeable {

  /**
   * Opens the source. read, skip and pos are meaningful only after this succeeds.
   */
  void initialize() throws IOException;

  /**
   * Returns how many bytes were read, at most len, or -1 at the end of the range.
   */
  int read(byte[] buf, int off, int len) throws IOException;

  /**
   * Skips up to n bytes of the range and returns how many were skipped.
   */
  int skip(int n) throws IOException;

  /**
   * The offset in the block of the next byte to read.
   */
  int pos();

  /**
   * Must be safe to call even if initialize never ran or failed.
   */
  @Override
  void close() throws IOException;
}
