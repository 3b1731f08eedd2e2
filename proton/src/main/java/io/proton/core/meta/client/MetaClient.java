/*
 * Implements Meta by turning each call into a protobuf request on a blocking MetaService stub,
 * sent over an RpcClient named "meta", and converting the reply with ProtobufUtils. Every
 * operation runs inside RpcClientUtils.retryableRpcCall with the configured retry count. The whole
 * lambda, request building included, is therefore the unit that is repeated on each attempt. The
 * stub is made once by RpcClientUtils.createMetaStub, which is given a factory that builds a stub
 * over a channel from this client for an endpoint. close shuts down that client.
 */
package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class MetaClient implements Meta {

    private final RpcClient client;

    /**
     * Shared by all operations; every call passes ProtonRpcController.DEFAULT as its controller.
     */
    private final MetaServerProto.MetaService.BlockingInterface stub;
    private final int maxRetryTimes;

    public MetaClient(Conf conf) {
        // Uses the meta-specific event loop count if set, otherwise the general RPC client count.
        int threads = conf.getOr(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM, ConfKeys.RPC_CLIENT_NETTY_EVENT_LOOP_NUM).intValue();
        this.client = new RpcClient("meta", conf, threads);
        // The factory lambda reads the client field, so the client must be assigned on the line
        // before this one.
        this.stub = RpcClientUtils.createMetaStub(conf, e -> MetaServerProto.MetaService.newBlockingStub(client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES).intValue();
    }

    /**
     * Test constructor that takes a prepared client; no event loop count is read here.
     */
    @VisibleForTesting
    MetaClient(Conf conf, RpcClient client) {
        this.client = client;
        this.stub = RpcClientUtils.createMetaStub(conf, e -> MetaServerProto.MetaService.newBlockingStub(client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES).intValue();
    }

    @Override
    public FileStatus openFile(String src) throws IOException {
        // A null src makes the protobuf setter throw NullPointerException inside the retried
        // lambda.
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.OpenFileRequest req = MetaServerProto.OpenFileRequest.newBuilder().setSrc(src).build();
            return ProtobufUtils.toFileStatus(stub.openFile(ProtonRpcController.DEFAULT, req).getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public FileStatus getFileStatus(String src) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.GetFileStatusRequest req = MetaServerProto.GetFileStatusRequest.newBuilder().setSrc(src).build();
            return ProtobufUtils.toFileStatus(stub.getFileStatus(ProtonRpcController.DEFAULT, req).getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.GetBlocksRequest req = MetaServerProto.GetBlocksRequest.newBuilder().setSrc(src).setOffset(offset).setLength(length).build();
            // The offset and length are passed through unchecked; the server decides which blocks
            // cover that range.
            MetaServerProto.GetBlocksResponse res = stub.getBlocks(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toBlockInfos(res.getBlockList());
        }, maxRetryTimes);
    }

    @Override
    public FileStatus commitFile(String src, int mode, boolean createParent, CommitData commitData, long totalBytes) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            // CommitData is encoded into an in-memory buffer and copied into a ByteString, and
            // this is redone on every retry attempt.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                CommitData.encodeTo(outputStream, commitData);
                MetaServerProto.CommitFileRequest req = MetaServerProto.CommitFileRequest.newBuilder()
                    .setSrc(src)
                    .setMode(mode)
                    .setCreateParent(createParent)
                    .setTotalBytes(totalBytes)
                    .setCommitData(ByteString.copyFrom(outputStream.toByteArray()))
                    .build();
                return ProtobufUtils.toFileStatus(stub.commitFile(ProtonRpcController.DEFAULT, req).getFileStatus());
            }
        }, maxRetryTimes);
    }

    @Override
    public FileStatus loadFile(String src, int mode, boolean createParent, String checksum, long totalBytes) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            // Protobuf builders reject null strings, so checksum must be non-null here.
            MetaServerProto.LoadFileRequest req = MetaServerProto.LoadFileRequest.newBuilder()
                .setSrc(src)
                .setMode(mode)
                .setCreateParent(createParent)
                .setChecksum(checksum)
                .setTotalBytes(totalBytes)
                .build();
            MetaServerProto.LoadFileResponse res = stub.loadFile(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toFileStatus(res.getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public void delete(String src, boolean recursive) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            // The reply carries nothing used here; the lambda returns null only to fit the
            // value-returning retry helper.
            MetaServerProto.DeleteRequest req = MetaServerProto.DeleteRequest.newBuilder().setSrc(src).setRecursive(recursive).build();
            stub.delete(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public FileStatus mkdirs(String src, int mode, boolean createParent) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.MkdirsRequest req = MetaServerProto.MkdirsRequest.newBuilder().setSrc(src).setMode(mode).setCreateParent(createParent).build();
            return ProtobufUtils.toFileStatus(stub.mkdirs(ProtonRpcController.DEFAULT, req).getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public FileStatus loadDirs(String src, int mode, boolean createParent) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.LoadDirsRequest req = MetaServerProto.LoadDirsRequest.newBuilder().setSrc(src).setMode(mode).setCreateParent(createParent).build();
            return ProtobufUtils.toFileStatus(stub.loadDirs(ProtonRpcController.DEFAULT, req).getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public ListResponse list(String src, String marker, int limit) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            // A null marker, for instance on the first page, becomes an empty string, because
            // protobuf setters throw on null.
            String reqMarker = marker == null ? "" : marker;
            MetaServerProto.ListRequest req = MetaServerProto.ListRequest.newBuilder().setSrc(src).setMarker(reqMarker).setLimit(limit).build();
            MetaServerProto.ListResponse res = stub.list(ProtonRpcController.DEFAULT, req);
            // To read the next page, the caller passes the returned next marker back while hasMore
            // is true.
            return ListResponse.of(ProtobufUtils.toFileStatuses(res.getListList()), res.getHasMore(), res.getNextMarker());
        }, maxRetryTimes);
    }

    @Override
    public void rename(String src, String dest) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.RenameRequest req = MetaServerProto.RenameRequest.newBuilder().setSrc(src).setDst(dest).build();
            stub.rename(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }


    @Override
    public void close() throws IOException {
        // Any failure while closing the client is handled by runQuietly rather than thrown from
        // close.
        CommonUtils.runQuietly(client::close);
    }
}
