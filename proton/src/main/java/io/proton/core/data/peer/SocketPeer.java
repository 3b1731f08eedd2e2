/*
 * Adapts a non-blocking SocketChannel to the stream pair of Peer: ChannelInput and ChannelOutput
 * try the channel first and call await only when it makes no progress, and buffered streams wrap
 * both so small reads and writes are batched. The selector and key belong to this peer alone and
 * start with no interest until await sets one.
 */
package io.proton.core.data.peer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A peer over a non-blocking socket channel. A read or write that cannot go on waits on a
 * selector, and fails with SocketTimeoutException when the channel stays unready for longer than
 * its timeout (0 waits without limit).
 */
public class SocketPeer implements Peer {
  private final SocketChannel ch;
  private final Selector selector;
  private final SelectionKey key;
  private final int readTimeoutMs;
  private final int writeTimeoutMs;
  private final InputStream in;
  private final OutputStream out;

  public SocketPeer(SocketChannel ch, int readTimeoutMs, int writeTimeoutMs) throws IOException {
    this.ch = ch;
    this.readTimeoutMs = readTimeoutMs;
    this.writeTimeoutMs = writeTimeoutMs;
    this.selector = Selector.open();
    // Registering needs the channel to be non-blocking already; interest ops start at 0 so nothing
    // is selected before await.
    this.key = ch.register(selector, 0);
    this.in = new BufferedInputStream(new ChannelInput());
    this.out = new BufferedOutputStream(new ChannelOutput());
  }

  @Override
  public InputStream in() {
    return in;
  }

  @Override
  public OutputStream out() {
    return out;
  }

  @Override
  public void close() throws IOException {
    // The finally closes the channel even when closing the selector throws.
    try {
      selector.close();
    } finally {
      ch.close();
    }
  }

  private void await(int op, int timeoutMs) throws IOException {
    key.interestOps(op);
    // A select that ends with no ready key is taken as the channel staying unready for timeoutMs.
    if (selector.select(timeoutMs) == 0) {
      throw new SocketTimeoutException((op == SelectionKey.OP_READ ? "Read" : "Write")
          + " timed out after " + timeoutMs + " ms on " + ch);
    }
    // Cleared so the next await starts from an empty selected set.
    selector.selectedKeys().clear();
  }

  private class ChannelInput extends InputStream {
    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Without this, an empty buffer would make the channel read 0 forever and loop in await.
      if (len == 0) {
        return 0;
      }
      ByteBuffer buf = ByteBuffer.wrap(b, off, len);
      int n;
      // A non-blocking read gives 0 while nothing is waiting, so this loops until it gets bytes or
      // -1 at end of stream.
      while ((n = ch.read(buf)) == 0) {
        await(SelectionKey.OP_READ, readTimeoutMs);
      }
      return n;
    }
  }

  private class ChannelOutput extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      ByteBuffer buf = ByteBuffer.wrap(b, off, len);
      while (buf.hasRemaining()) {
        // A partial write just loops again; only a write of 0 bytes waits for the channel to
        // become writable.
        if (ch.write(buf) == 0) {
          await(SelectionKey.OP_WRITE, writeTimeoutMs);
        }
      }
    }
  }
}
