package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.chain.ChainBlockReader;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;

/**
 * Chain readers fall back from a failed data server to the next one and finally to the backend.
 * Remote readers check the chunks with the chunk size and checksum type of the namespace, which
 * are what the data servers send.
 */
public class DefaultBlockReaderFactory implements BlockReaderFactory {
  private final ConnPool<Endpoint, Peer> peerPool;
  private final BackendFS bfs;
  private final int chunkSize;
  private final ChecksumType checksumType;

  public DefaultBlockReaderFactory(Conf conf, ConnPool<Endpoint, Peer> peerPool, BackendFS bfs) {
    this.peerPool = peerPool;
    this.bfs = bfs;
    // Chunk size and checksum type come from the backend's namespace configuration, not from the
    // conf argument.
    Conf nsConf = bfs.conf();
    this.chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
    this.checksumType = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));
  }

  @Override
  public BlockReader newChainReader(ReadBlockRequest request, BlockInfo blk) {
    // The factory passes itself, so the chain can create remote and raw readers as it falls back.
    return new ChainBlockReader(this, request, blk, true);
  }

  @Override
  public BlockReader newRemoteReader(ReadBlockRequest request, Endpoint endpoint) {
    return new RemoteBlockReader(request, endpoint, peerPool, chunkSize, checksumType);
  }

  @Override
  public BlockReader newRawReader(ReadBlockRequest request) {
    // Nothing is opened here; initialize opens the backend stream.
    return new RawBlockReader(request, bfs);
  }
}
