package io.proton.core.data.client;

import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockInfo;

import java.io.IOException;

/**
 * Readers come back unopened. The caller calls initialize before reading and closes them
 * afterwards, as PositionalReader does.
 */
public interface BlockReaderFactory {

  /**
   * A reader that tries the block's data servers, local ones first, then the backend.
   */
  BlockReader newChainReader(ReadBlockRequest request, BlockInfo blk) throws IOException;

  /**
   * A reader of the block read stream of the data server at the endpoint.
   */
  BlockReader newRemoteReader(ReadBlockRequest request, Endpoint endpoint) throws IOException;

  /**
   * A reader of the block range straight from the backend file system.
   */
  BlockReader newRawReader(ReadBlockRequest request) throws IOException;
}
