package io.proton.core.data.client;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Endpoint;
import io.proton.core.data.Packet;
import io.proton.core.data.peer.Peer;
import io.proton.core.util.DataUtils;
import io.proton.fs.ChecksumMismatchException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reads a block range from the block read stream of a data server over a pooled peer: it sends
 * the ReadBlockRequest, then reads packets of whole chunks, starting with the chunk that holds
 * the first byte, and checks every chunk against its checksum. The peer goes back to the pool
 * only when the stream was read up to its last packet.
 */
class RemoteBlockReader implements BlockReader {
  private final ReadBlockRequest request;
  private final Endpoint endpoint;
  private final ConnPool<Endpoint, Peer> peerPool;
  private final int chunkSize;
  private final ChecksumType checksumType;
  private final int end;
  private int pos;
  // bytes of the first packet ahead of the requested offset
  private int lead;
  private Peer peer;
  private ByteBuffer data;
  private boolean lastPacket;

  RemoteBlockReader(ReadBlockRequest request, Endpoint endpoint, ConnPool<Endpoint, Peer> peerPool,
                    int chunkSize, ChecksumType checksumType) {
    this.request = request;
    this.endpoint = endpoint;
    this.peerPool = peerPool;
    this.chunkSize = chunkSize;
    this.checksumType = checksumType;
    this.pos = request.offsetInBlock();
    this.end = request.offsetInBlock() + request.length();
    // The position of the first byte within its chunk, counted in file coordinates, because
    // packets start on chunk boundaries. For example, offsetInFile 0, offsetInBlock 1000 and
    // chunkSize 512 give lead 488.
    this.lead = (int) ((request.offsetInFile() + request.offsetInBlock()) % chunkSize);
  }

  @Override
  public void initialize() throws IOException {
    peer = peerPool.acquire(endpoint);
    try {
      OutputStream out = peer.out();
      ReadBlockRequest.toReadBlockRequestPB(request).writeDelimitedTo(out);
      out.flush();
    } catch (IOException e) {
      // lastPacket is still false here, so close() shuts the peer instead of returning it to the
      // pool.
      close();
      throw e;
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    return transfer(buf, off, len);
  }

  @Override
  public int skip(int n) throws IOException {
    int skipped = 0;
    int k;
    // transfer returns -1 at the end of the range, so fewer than n bytes are skipped there.
    while (skipped < n && (k = transfer(null, 0, n - skipped)) > 0) {
      skipped += k;
    }
    return skipped;
  }

  @Override
  public int pos() {
    return pos;
  }

  @Override
  public void close() throws IOException {
    if (peer == null) {
      return;
    }
    // Unread packets would be taken for the answer to the next request on the peer.
    if (lastPacket) {
      peerPool.release(endpoint, peer);
    } else {
      peer.close();
    }
    peer = null;
  }

  /**
   * Copies (or, with a null buf, skips) up to len bytes of the range.
   */
  private int transfer(byte[] buf, int off, int len) throws IOException {
    // Stops at the end of the range even if packets remain; close() then shuts the peer.
    if (pos >= end) {
      return -1;
    }
    while (data == null || !data.hasRemaining()) {
      nextPacket();
    }
    int n = Math.min(len, Math.min(data.remaining(), end - pos));
    if (buf != null) {
      data.get(buf, off, n);
    } else {
      data.position(data.position() + n);
    }
    pos += n;
    return n;
  }

  private void nextPacket() throws IOException {
    if (lastPacket) {
      throw new EOFException("Block stream from " + endpoint + " ended at " + pos + " of " + request);
    }
    Packet packet = DataUtils.readPacket(peer, chunkSize, checksumType);
    lastPacket = packet.header().lastPacket();
    // Checksums cover whole chunks, so they are recomputed over the full packet, including the
    // lead bytes.
    ByteBuffer expected = DataUtils.checksums(checksumType, chunkSize, packet.data().array(), 0, packet.header().dataLen());
    // The index of the first differing byte, divided by the checksum width, gives the chunk. For
    // example, with 4-byte checksums, byte 9 is chunk 2.
    int at = expected.mismatch(packet.checksums());
    if (at >= 0) {
      throw new ChecksumMismatchException("Checksum mismatch in chunk " + at / checksumType.bytes() + " of packet "
          + packet.header().seqNo() + " from " + endpoint + " of " + request);
    }
    data = packet.data();
    // Only the first packets carry lead bytes, and lead drops to 0 once they are passed. A packet
    // shorter than lead is skipped whole.
    data.position(Math.min(lead, data.limit()));
    lead -= data.position();
  }
}
