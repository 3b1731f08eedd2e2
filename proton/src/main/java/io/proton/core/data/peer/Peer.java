package io.proton.core.data.peer;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection between a data client and a data server: the bytes that come in and go out. Output is
 * buffered, so a message is on its way only after a flush.
 */
public interface Peer extends Closeable {

  InputStream in();

  /**
   * Flush after writing a message, or it may stay in the buffer.
   */
  OutputStream out();
}
