package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.ipc.server.RpcServer;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.common.hash.Hashing;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MetaServerProto.*;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;

/**
 * Stands in for the meta server: hosts MetaService through the project's RPC server and answers every
 * call from the backend file system of the path's namespace. Blocks are cut at the namespace block
 * size and located on the data servers the stand-in was started with.
 */
public class MetaServer implements MetaService.BlockingInterface, Closeable {

    private final BackendFSPool pool;
    private final BlockLocation[] locations;
    private final RpcServer server;

    public MetaServer(Conf conf, InetAddress bindAddr, int port, List<Endpoint> dataServers) {
        this.pool = new BackendFSPool(conf);
        this.locations = dataServers.stream().map(e -> new BlockLocation(e.host(), e.port())).toArray(BlockLocation[]::new);
        this.server = RpcServer.create(ServiceNames.META_SERVICE, MetaService.newReflectiveBlockingService(this), bindAddr, port, conf);
    }

    public void start() throws Exception {
        server.start();
    }

    @Override
    public void close() throws IOException {
        server.stop();
        pool.close();
    }

    private interface Call<T> {
        T call() throws IOException;
    }

    private static <T> T run(Call<T> call) throws ServiceException {
        try {
            return call.call();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    private BackendFS bfs(String src) throws IOException {
        return pool.getOrCreate(new Path(src).toUri());
    }

    private static BaseProto.FileStatus pb(FileStatus s) {
        return BaseProto.FileStatus.newBuilder()
            .setSrc(s.src())
            .setInodeType(s.isDir() ? BaseProto.FileStatus.INodeType.DIR : BaseProto.FileStatus.INodeType.FILE)
            .setMode(s.mode())
            .setGroup(s.group())
            .setOwner(s.owner())
            .setAccessTime(s.accessTime())
            .setModifiedTime(s.modifiedTime())
            .setLength(s.length())
            .setChecksum(s.checksum())
            .setBlockSize(s.blockSize())
            .setReplication(s.replication())
            .build();
    }

    private static String name(FileStatus s) {
        return new Path(s.src()).getName();
    }

    /**
     * A missing parent is made when createParent is set, else it is not found; a file parent is refused.
     */
    private static void parent(BackendFS bfs, String src, boolean createParent) throws IOException {
        Path parent = new Path(src).getParent();
        FileStatus status = parent == null ? null : bfs.getFileStatusOrNull(parent.toString());
        if (status != null && !status.isDir()) {
            throw new ParentNotDirectoryException(parent + " is not a directory");
        }
        if (parent != null && status == null) {
            if (!createParent) {
                throw new FileNotFoundException("Parent " + parent + " does not exist");
            }
            bfs.mkdirs(parent.toString());
        }
    }

    private FileStatus mkdirs(String src, boolean createParent) throws IOException {
        BackendFS bfs = bfs(src);
        FileStatus status = bfs.getFileStatusOrNull(src);
        if (status != null && !status.isDir()) {
            throw new FileAlreadyExistsException(src + " is a file");
        }
        if (status == null) {
            parent(bfs, src, createParent);
            bfs.mkdirs(src);
        }
        return bfs.getFileStatus(src);
    }

    @Override
    public OpenFileResponse openFile(RpcController controller, OpenFileRequest req) throws ServiceException {
        return run(() -> OpenFileResponse.newBuilder().setFileStatus(pb(bfs(req.getSrc()).getFileStatus(req.getSrc()))).build());
    }

    @Override
    public GetFileStatusResponse getFileStatus(RpcController controller, GetFileStatusRequest req) throws ServiceException {
        return run(() -> GetFileStatusResponse.newBuilder().setFileStatus(pb(bfs(req.getSrc()).getFileStatus(req.getSrc()))).build());
    }

    /**
     * Block ids hash the path, the content checksum and the block index, so they stay the same while
     * the file does; ids are never negative.
     */
    @Override
    public GetBlocksResponse getBlocks(RpcController controller, GetBlocksRequest req) throws ServiceException {
        return run(() -> {
            BackendFS bfs = bfs(req.getSrc());
            FileStatus status = bfs.getFileStatus(req.getSrc());
            long blockSize = bfs.conf().get(NsConfKeys.NS_BLOCK_SIZE);
            long end = Math.min(status.length(), req.getOffset() + req.getLength());
            List<BlockInfo> blocks = new ArrayList<>();
            for (long off = req.getOffset() / blockSize * blockSize; off < end; off += blockSize) {
                long id = Hashing.murmur3_128().newHasher().putString(status.src(), StandardCharsets.UTF_8)
                    .putString(status.checksum(), StandardCharsets.UTF_8).putLong(off / blockSize).hash().asLong() & Long.MAX_VALUE;
                blocks.add(BlockInfo.builder().blockId(id).offset(off)
                    .numBytes((int) Math.min(blockSize, status.length() - off)).locations(locations).build());
            }
            return GetBlocksResponse.newBuilder().addAllBlock(ProtobufUtils.toBlockInfosPB(blocks)).build();
        });
    }

    @Override
    public CommitFileResponse commitFile(RpcController controller, CommitFileRequest req) throws ServiceException {
        return run(() -> {
            BackendFS bfs = bfs(req.getSrc());
            CommitData data = CommitData.decodeFrom(req.getCommitData().newInput());
            parent(bfs, req.getSrc(), req.getCreateParent());
            bfs.commitFile(data);
            return CommitFileResponse.newBuilder().setFileStatus(pb(bfs.getFileStatus(req.getSrc()))).build();
        });
    }

    @Override
    public LoadFileResponse loadFile(RpcController controller, LoadFileRequest req) throws ServiceException {
        return run(() -> LoadFileResponse.newBuilder().setFileStatus(pb(bfs(req.getSrc()).getFileStatus(req.getSrc()))).build());
    }

    /**
     * The backend refuses a non-empty directory without recursive.
     */
    @Override
    public DeleteResponse delete(RpcController controller, DeleteRequest req) throws ServiceException {
        return run(() -> {
            if (!bfs(req.getSrc()).delete(req.getSrc(), req.getRecursive())) {
                throw new FileNotFoundException(req.getSrc() + " does not exist");
            }
            return DeleteResponse.getDefaultInstance();
        });
    }

    @Override
    public MkdirsResponse mkdirs(RpcController controller, MkdirsRequest req) throws ServiceException {
        return run(() -> MkdirsResponse.newBuilder().setFileStatus(pb(mkdirs(req.getSrc(), req.getCreateParent()))).build());
    }

    @Override
    public LoadDirsResponse loadDirs(RpcController controller, LoadDirsRequest req) throws ServiceException {
        return run(() -> LoadDirsResponse.newBuilder().setFileStatus(pb(mkdirs(req.getSrc(), req.getCreateParent()))).build());
    }

    /**
     * A directory's children by name after the marker, a page at a time; a file lists itself.
     */
    @Override
    public ListResponse list(RpcController controller, ListRequest req) throws ServiceException {
        return run(() -> {
            BackendFS bfs = bfs(req.getSrc());
            FileStatus status = bfs.getFileStatus(req.getSrc());
            ListResponse.Builder res = ListResponse.newBuilder();
            if (!status.isDir()) {
                return res.addList(pb(status)).build();
            }
            List<FileStatus> children = new ArrayList<>();
            for (FileStatus child : bfs.list(req.getSrc(), false)) {
                if (name(child).compareTo(req.getMarker()) > 0) {
                    children.add(child);
                }
            }
            children.sort(Comparator.comparing(MetaServer::name));
            int n = Math.min(children.size(), req.getLimit());
            for (FileStatus child : children.subList(0, n)) {
                res.addList(pb(child));
            }
            if (n > 0) {
                res.setNextMarker(name(children.get(n - 1)));
            }
            return res.setHasMore(n < children.size()).build();
        });
    }

    @Override
    public RenameResponse rename(RpcController controller, RenameRequest req) throws ServiceException {
        return run(() -> {
            BackendFS bfs = bfs(req.getSrc());
            if (!bfs.exists(req.getSrc())) {
                throw new FileNotFoundException(req.getSrc() + " does not exist");
            }
            bfs.rename(req.getSrc(), req.getDst());
            return RenameResponse.getDefaultInstance();
        });
    }
}
