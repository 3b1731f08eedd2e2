/*
 * Reads a byte range of one block through a chain of fallback readers: remote readers for
 * endpoints on this host come first, then remote readers for the other endpoints, then a raw
 * reader last. Each link builds its reader from the read position at the time the link runs, so a
 * reader that takes over resumes where the previous one stopped. readOff tracks progress across
 * all readers, and endOff marks the end of the requested range.
 */
package io.proton.core.data.client.chain;

import io.proton.common.chain.Chain;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.common.util.NetUtils;
import io.proton.core.data.client.BlockReader;
import io.proton.core.data.client.BlockReaderFactory;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class ChainBlockReader implements BlockReader {
  private final BlockReaderFactory factory;
  private final ReadBlockRequest request;
  private final BlockInfo blk;
  private final Chain<BlockReader> chain;
  private int readOff;
  private final int endOff;

  public ChainBlockReader(BlockReaderFactory factory,
                          ReadBlockRequest request,
                          BlockInfo blk,
                          boolean fallbackEnabled) {
    this.factory = factory;
    this.request = request;
    this.blk = blk;
    this.readOff = request.offsetInBlock();
    // Example: offsetInBlock 30 and length 70 give readOff 30 and endOff 100; of has already kept
    // endOff within numBytes.
    this.endOff = request.offsetInBlock() + request.length();
    this.chain = createChain(fallbackEnabled);
  }

  @Override
  public void initialize() throws IOException {
    // reader should be initialized in chain.
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    Bytes.checkOverflow(buf, off, len);
    // Once readOff reaches endOff, the reader reports end of data with -1 and does not use the
    // chain.
    if (!hasMoreData()) {
      return -1;
    }
    return chain.run(reader -> {
      int read = reader.read(buf, off, len);
      // The position advances by whatever the current reader returned, so a request that
      // createRequest builds later starts after the bytes already delivered.
      readOff += read;
      return read;
    });
  }

  @Override
  public int skip(int n) throws IOException {
    // Zero or negative counts are returned unchanged without asking any reader.
    if (n <= 0) {
      return n;
    }
    return chain.run(reader -> {
      int skip = reader.skip(n);
      readOff += skip;
      return skip;
    });
  }

  @Override
  public int pos() {
    return readOff;
  }

  @Override
  public void close() throws IOException {
    chain.close();
  }

  public BlockReader reader() {
    return chain.curItem();
  }

  private Chain<BlockReader> createChain(Boolean fallbackEnabled) {
    List<Endpoint> endpoints = Arrays.stream(blk.locations())
          .map(BlockLocation::endpoint)
          .collect(Collectors.toList());
    // Shuffling randomizes which endpoint is tried first within the local group and within the
    // non-local group.
    Collections.shuffle(endpoints, ThreadLocalRandom.current());

    Chain.Builder<BlockReader> builder = Chain.builder()
        .shouldContinue(e -> fallbackEnabled);
    try {
      // local endpoints go to the head of the chain
      for (Endpoint e : endpoints) {
        // A failed host lookup here surfaces from the constructor as an UncheckedIOException.
        if (NetUtils.isLocalAddress(InetAddress.getByName(e.host()))) {
          builder.addFirst(() -> {
            BlockReader reader = factory.newRemoteReader(createRequest(), e);
            reader.initialize();
            return reader;
          });
        } else {
          // add other peer to the tail of the chain
          builder.addLast(() -> {
            BlockReader reader = factory.newRemoteReader(createRequest(), e);
            reader.initialize();
            return reader;
          });
        }
      }

      // add raw reader at last
      builder.addLast(() -> {
        BlockReader reader = factory.newRawReader(createRequest());
        reader.initialize();
        return reader;
      });
      return builder.build();
    } catch (IOException e) {
      // the exception can't throw to caller.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Example: with offsetInBlock 30 and length 70, after 40 bytes have been read readOff is 70, so
   * the new request asks for offsetInBlock 70 and length 30.
   */
  private ReadBlockRequest createRequest() {
    return ReadBlockRequest.of(request.blockId(),
        request.src(),
        request.fileChecksum(),
        request.offsetInFile(),
        request.numBytes(),
        readOff,
        endOff - readOff);
  }

  /**
   * True while some of the requested range is still unread.
   */
  private boolean hasMoreData() {
    return endOff - readOff > 0;
  }
}
