package io.proton.fs.utils;

import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.MetaClient;
import io.proton.fs.CoreFileStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class ClientUtils {
    private ClientUtils() {
    }

    /**
     * The mode is the octal form of the permission written as a decimal number, e.g. 755.
     */
    public static CoreFileStatus toHadoopFileStatus(FileStatus status) {
        // Example: mode 755 is read as the octal string "755", which is 493, or rwxr-xr-x. A mode
        // containing the digit 8 or 9 throws NumberFormatException.
        FsPermission permission = new FsPermission((short) Integer.parseInt(Integer.toString(status.mode()), 8));
        return new CoreFileStatus(status.length(), status.isDir(), status.replication(), status.blockSize(),
                status.modifiedTime(), status.accessTime(), permission,
                status.owner(), status.group(), new Path(status.src()), status.checksum());
    }

    /**
     * Throws FileNotFoundException when the meta server has no such path.
     */
    public static CoreFileStatus hadoopFileStatus(MetaClient metaClient, Path path) throws IOException {
        // The path is sent to the metadata server in its full string form.
        return toHadoopFileStatus(metaClient.getFileStatus(path.toString()));
    }

    /**
     * Each block's locations become the Hadoop names (host:port) and hosts of the block.
     */
    public static org.apache.hadoop.fs.BlockLocation[] toBlockLocation(List<BlockInfo> blocks) {
        // Names pair host and port, so host h1 with port 9000 gives "h1:9000". Hosts keep the host
        // alone. Both arrays follow the order of blk.locations().
        return blocks.stream().map(blk -> new org.apache.hadoop.fs.BlockLocation(
                Arrays.stream(blk.locations()).map(l -> l.host() + ":" + l.port()).toArray(String[]::new),
                Arrays.stream(blk.locations()).map(BlockLocation::host).toArray(String[]::new),
                blk.offset(), blk.numBytes())).toArray(org.apache.hadoop.fs.BlockLocation[]::new);
    }
}
