/*
 * Sends cache, unpin and evict requests for one block to a data server over a blocking protobuf
 * RPC stub. Each call is wrapped in RpcClientUtils.retryableRpcCall with a retry limit read from
 * configuration at construction. Each method copies its arguments into the matching request
 * message, calls the stub with the default controller and discards the reply. close releases
 * nothing and leaves the stub as it was passed in.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.IOException;

public class DefaultDataClient implements DataClient {
  private final DataServerProto.DataService.BlockingInterface stub;
  private final int maxRetryTimes;

  public DefaultDataClient(Conf conf, DataServerProto.DataService.BlockingInterface stub) {
    this.stub = stub;
    // Read once here, so later changes to CLIENT_RPC_MAX_RETRIES do not reach an existing client.
    this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES).intValue();
  }

  @Override
  public void asyncCacheBlock(long blockId, String src, String fileChecksum,
                              long offsetInFile, int numBytes) throws IOException {
    // The request is built inside the lambda, so it is rebuilt every time retryableRpcCall runs
    // the lambda; the lambda returns null only because it has to produce a value.
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.CacheBlockRequest request = DataServerProto.CacheBlockRequest
          .newBuilder()
          .setBlockId(blockId)
          .setSrc(src)
          .setFileChecksum(fileChecksum)
          .setBlockOffsetInFile(offsetInFile)
          .setBlockNumBytes(numBytes)
          .build();
      stub.asyncCacheBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  @Override
  public void unpinBlock(long blockId, int numBytes) throws IOException {
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.UnpinBlockRequest request = DataServerProto.UnpinBlockRequest
          .newBuilder()
          .setBlockId(blockId)
          .setBlockNumBytes(numBytes)
          .build();
      stub.unpinBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  @Override
  public void evictBlock(long blockId, String src, String fileChecksum,
                         long offsetInFile, int numBytes) throws IOException {
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.EvictBlockRequest request = DataServerProto.EvictBlockRequest
          .newBuilder()
          .setBlockId(blockId)
          .setSrc(src)
          .setFileChecksum(fileChecksum)
          .setBlockOffsetInFile(offsetInFile)
          .setBlockNumBytes(numBytes)
          .build();
      stub.evictBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  @Override
  public void close() throws IOException {
  }
}
