/*
 * Implements the backend over a Hadoop FileSystem, staging writes in a temporary directory and
 * publishing them by rename. initialize must run first: it builds the file system, reads block
 * size and replication, and makes sure a ".backend-fs-tmp" directory exists under the working
 * directory. create validates the destination, writes to a uniquely named file in that directory
 * and gives the stream commitFile as its callback; commitFile creates the parent, renames the temp
 * file onto the destination and returns the destination checksum, while abortFile deletes the temp
 * file. Operations that call checkState fail with IOException once close has run.
 */
package io.proton.core.bfs.hadoop;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Constants;
import io.proton.common.util.FSUtils;
import io.proton.common.util.Range;
import io.proton.common.util.UUIDUtils;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterables;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFSBackendFS implements BackendFS {

    private static final Logger LOG = LoggerFactory.getLogger(DFSBackendFS.class);

    /**
     * Set once by close; compareAndSet there ensures only the first caller closes the file system.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private FileSystem fs;
    /**
     * Staging area for files written by create until they are committed or aborted.
     */
    private Path workingTmpDir;
    /**
     * Block size and replication come from the configuration and are passed into every FileStatus
     * this class builds.
     */
    private int blockSize;
    private int replication;
    private Conf conf;

    @Override
    public void initialize(URI uri, Conf conf) throws IOException {
        this.conf = conf;
        Configuration hadoopConf = conf.hadoopConf();
        this.fs = FSUtils.createFileSystem(uri, hadoopConf);
        this.fs.initialize(uri, hadoopConf);

        this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE).intValue();
        this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION).intValue();
        this.workingTmpDir = new Path(fs.getWorkingDirectory(), ".backend-fs-tmp");

        // An existing entry at the temp location must be a directory, and a failed mkdirs stops
        // initialization; both cases throw IllegalStateException from Preconditions.
        if (fs.exists(workingTmpDir)) {
            org.apache.hadoop.fs.FileStatus status = fs.getFileStatus(workingTmpDir);
            Preconditions.checkState(status != null && status.isDirectory(),
                "Working temporary directory %s must be a directory", workingTmpDir);
        } else {
            Preconditions.checkState(fs.mkdirs(workingTmpDir),
                "Unknown error when mkdir temporary directory %s", workingTmpDir);
        }
    }

    @Override
    public Conf conf() {
        return conf;
    }

    private void checkState() throws IOException {
        if (this.closed.get()) {
            throw new IOException("The backend hadoop FileSystem is already closed.");
        }
    }

    @Override
    public String workingDir() {
        return fs.getWorkingDirectory().toUri().toString();
    }

    @Override
    public FSInputStream open(String path) throws IOException {
        checkState();
        FSDataInputStream in = fs.open(new Path(path));
        return new DFSInputStream(in);
    }

    @Override
    public FSInputStream open(String path, String expectedChecksum, Range range) throws IOException {
        checkState();
        FSDataInputStream in = fs.open(new Path(path));
        // Seeking to the range start here means the first sequential read begins at the range
        // offset; if the seek or the wrapping fails, the raw stream is closed quietly before the
        // exception is rethrown so the handle is not left open.
        try {
            in.seek(range.off());
            return new RangeDFSInputStream(in, range);
        } catch (Exception e) {
            CommonUtils.runQuietly(in::close);
            throw e;
        }
    }

    @Override
    public FSOutputStream create(String path, boolean overwrite, boolean autoCommit) throws IOException {
        checkState();
        Path src = new Path(path);
        Path parent = src.getParent();
        // An existing directory at the path, or an existing file without overwrite, raises
        // FileAlreadyExistsException; a missing path whose parent exists as a non-directory raises
        // ParentNotDirectoryException. A missing parent is accepted, since commitFile creates it.
        FileStatus fileStatus = getFileStatusOrNull(path);

        if (fileStatus != null) {
            if (fileStatus.isDir()) {
                throw new FileAlreadyExistsException(path + " is a directory");
            }
            if (!overwrite) {
                throw new FileAlreadyExistsException(path + " already exists");
            }
        } else if (parent != null) {
            FileStatus parentStatus = getFileStatusOrNull(parent.toString());
            if (parentStatus != null && !parentStatus.isDir()) {
                throw new ParentNotDirectoryException(parent + " is not a directory");
            }
        }

        // The bytes go to a fresh temp path, so the destination stays untouched until commit
        // renames the temp file over it.
        Path tmpSrc = newUniqueTmpPath(workingTmpDir);
        FSDataOutputStream out = fs.create(tmpSrc, overwrite);
        // The stream receives the temp and destination paths, the autoCommit flag and commitFile
        // as its callback.
        return new DFSOutputStream(out, tmpSrc, src, autoCommit, this::commitFile);
    }

    @Override
    public String commitFile(CommitData commitData) throws IOException {
        checkState();
        // Only commit data of the DFSCommitData type is accepted; anything else fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(commitData instanceof DFSCommitData, "CommitData is not the expected %s",
            commitData, DFSCommitData.class.getName());

        DFSCommitData data = (DFSCommitData) commitData;
        // A parent that create found missing is made now, so the file appears with it on commit.
        fs.mkdirs(new Path(data.dst()).getParent());
        // renameFile reporting false becomes an IOException, so a normal return means the file was
        // moved to its destination.
        boolean success = renameFile(new Path(data.tmp()), new Path(data.dst()));
        if (!success) {
            throw new IOException(String.format("Failed to commit file, commit data: %s", data));
        }
        // The returned checksum is read back from the committed file through getFileChecksum.
        return getFileStatus(data.dst()).checksum();
    }

    @Override
    public void abortFile(CommitData commitData) throws IOException {
        checkState();
        Preconditions.checkArgument(commitData instanceof DFSCommitData, "CommitData is not the expected %s",
            commitData, DFSCommitData.class.getName());

        DFSCommitData data = (DFSCommitData) commitData;
        LOG.info("Start to abort file, commit data: {}", data);
        Path file = new Path(data.tmp());
        // delete may return false because the temp file is already gone; only a file that still
        // exists counts as a failure, so aborting twice succeeds.
        boolean success = fs.delete(file, false);
        if (!success && fs.exists(file)) {
            throw new IOException(String.format("Failed to abort file %s", data.tmp()));
        }
    }

    private static Path newUniqueTmpPath(Path parent) {
        // A random UUID with a .tmp suffix keeps concurrent writers and backups from sharing a
        // path.
        return new Path(parent, String.format("%s.tmp", UUIDUtils.random()));
    }

    private boolean renameFile(Path src, Path dst) throws IOException {
        Preconditions.checkArgument(!src.equals(dst),
            "Src path %s should be different with the dest path %s", src, dst);

        // On HDFS a single rename with the OVERWRITE option replaces an existing destination, and
        // failures surface as exceptions, so reaching the return means success.
        if (fs instanceof DistributedFileSystem) {
            DistributedFileSystem dfs = (DistributedFileSystem) fs;
            // Call rename method with overwrite option
            dfs.rename(src, dst, Options.Rename.OVERWRITE);
            return true;
        }

        // If the destination does not exist, a plain rename is enough and its result is returned.
        try {
            fs.getFileStatus(dst);
        } catch (FileNotFoundException ignore) {
            return fs.rename(src, dst);
        }

        // The dst path exists, so back it up to a unique path first. If rename(src, dst) succeeds
        // the backup is deleted, otherwise the backup is restored to the dst path.
        Path dstBackupPath = newUniqueTmpPath(dst.getParent());
        LOG.debug("Backup the existing destination file {} to a temporary file {}", dst, dstBackupPath);
        // If the backup rename fails nothing has moved and false is returned. Otherwise the
        // finally block runs even when the rename throws: on success the backup is deleted, else
        // it is moved back to dst.
        if (fs.rename(dst, dstBackupPath)) {
            boolean success = false;
            try {
                success = fs.rename(src, dst);
            } finally {
                if (success) {
                    fs.delete(dstBackupPath, false);
                } else {
                    fs.rename(dstBackupPath, dst);
                }
            }

            return success;
        }

        return false;
    }

    @Override
    public FileStatus getFileStatus(String path) throws IOException {
        checkState();
        org.apache.hadoop.fs.FileStatus fileStatus = fs.getFileStatus(new Path(path));
        // Each status costs an extra checksum request for a file, since getFileChecksum queries
        // the file system.
        return FileStatus.of(fileStatus, getFileChecksum(fileStatus), blockSize, replication);
    }

    @Override
    public Iterable<FileStatus> list(String path, boolean recursive) throws IOException {
        checkState();
        return listDir(path, recursive);
    }

    /**
     * Builds the whole listing eagerly, depth first: each entry is added before its children, so
     * listing a with subdirectory b holding file c yields a/b, then a/b/c, then the remaining
     * entries of a.
     */
    private Iterable<FileStatus> listDir(String path, boolean recursive) throws IOException {
        List<FileStatus> result = Lists.newArrayList();
        for (org.apache.hadoop.fs.FileStatus status : fs.listStatus(new Path(path))) {
            FileStatus entry = FileStatus.of(status, getFileChecksum(status), blockSize, replication);
            result.add(entry);

            if (recursive && entry.isDir()) {
                Iterables.addAll(result, listDir(entry.src(), true));
            }
        }

        return result;
    }

    @Override
    public void mkdirs(String path) throws IOException {
        checkState();
        boolean result = fs.mkdirs(new Path(path));
        if (!result) {
            throw new IOException(String.format("Failed to mkdirs %s", path));
        }
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        checkState();
        // Uses the plain file-system rename, not renameFile, so an existing destination is not
        // handled by the backup-and-restore logic.
        boolean result = fs.rename(new Path(src), new Path(dst));
        if (!result) {
            throw new IOException(String.format("Failed to rename src %s to dst %s", src, dst));
        }
    }

    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        checkState();
        return fs.delete(new Path(path), recursive);
    }

    @Override
    public void close() throws IOException {
        // The null check covers closing a backend whose initialize never ran; fs is cleared after
        // closing.
        if (closed.compareAndSet(false, true)) {
            if (fs != null) {
                fs.close();
                fs = null;
            }
        }
    }

    /**
     * Directories get EMPTY_CHECKSUM without querying the file system, as do files for which it
     * returns no checksum; otherwise the checksum bytes are hex encoded.
     */
    private String getFileChecksum(org.apache.hadoop.fs.FileStatus fileStatus) throws IOException {
        if (fileStatus.isDirectory()) {
            return Constants.EMPTY_CHECKSUM;
        }

        FileChecksum fileChecksum = fs.getFileChecksum(fileStatus.getPath());
        if (fileChecksum != null) {
            return Hex.encodeHexString(fileChecksum.getBytes());
        }
        return Constants.EMPTY_CHECKSUM;
    }

    interface FileCommitter {
        void commit(CommitData commitData) throws IOException;
    }
}
