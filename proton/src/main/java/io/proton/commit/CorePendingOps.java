package io.proton.commit;

import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.entity.FileStatus;
import io.proton.fs.CoreFileSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * The pending commits of magic paths: each is a record file, written through the namespace's
 * backend, holding the destination, its length and the staged data's CommitData.
 */
public class CorePendingOps {
    private final CoreFileSystem fs;
    private final BackendFS backendFS;

    public CorePendingOps(CoreFileSystem fs) {
        this.fs = fs;
        this.backendFS = fs.backendFS();
    }

    void save(Path pendingPath, Pending pending) throws IOException {
        // The parent is created first so the record can be written under a new task attempt
        // directory.
        backendFS.mkdirs(pendingPath.getParent().toString());
        try (DataOutputStream out = new DataOutputStream(backendFS.create(pendingPath.toString(), true, true))) {
            // Layout is destination (modified UTF-8), length (8 bytes), then CommitData. load
            // reads the same order, so both must change together.
            out.writeUTF(pending.destination);
            out.writeLong(pending.length);
            CommitData.encodeTo(out, pending.commitData);
        }
    }

    /**
     * The pending records under the directory, at any depth; none when it does not exist.
     */
    List<String> list(Path dir) throws IOException {
        List<String> records = new ArrayList<>();
        if (backendFS.exists(dir.toString())) {
            for (FileStatus status : backendFS.list(dir.toString(), true)) {
                // Only files ending in .pending are records; directories are skipped even when
                // their name matches.
                if (!status.isDir() && status.src().endsWith(MagicOutputStream.PENDING_SUFFIX)) {
                    records.add(status.src());
                }
            }
        }
        return records;
    }

    /**
     * Commits the staged data through the meta server, which makes it visible at its destination.
     */
    void commit(String record) throws IOException {
        Pending pending = load(record);
        // The mode is the default file permission with the configured umask applied, e.g. 0666
        // with umask 022 gives 0644.
        short mode = FsPermission.getFileDefault().applyUMask(FsPermission.getUMask(fs.getConf())).toOctal();
        fs.metaClient().commitFile(pending.destination, mode, true, pending.commitData, pending.length);
    }

    void abort(String record) throws IOException {
        // Only the staged data is discarded here; the caller deletes the record file with its
        // directory.
        backendFS.abortFile(load(record).commitData);
    }

    private Pending load(String record) throws IOException {
        try (FSInputStream in = backendFS.open(record);
             DataInputStream data = new DataInputStream(in)) {
            // Java evaluates arguments left to right, so the three fields are read in the order
            // save wrote them.
            return new Pending(data.readUTF(), data.readLong(), CommitData.decodeFrom(data));
        }
    }

    static class Pending {
        final String destination;
        final long length;
        final CommitData commitData;

        Pending(String destination, long length, CommitData commitData) {
            this.destination = destination;
            this.length = length;
            this.commitData = commitData;
        }
    }
}
