/*
 * Forwards writes and flushes to a Hadoop stream on the temporary file. The DFSCommitData is built
 * at construction from the temporary and destination paths, so commitData can be handed out before
 * close.
 */
package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

/**
 * Writes the temporary file; on close it commits it onto the destination when autoCommit is set,
 * otherwise the caller commits or aborts {@link #commitData()}.
 */
public class DFSOutputStream extends FSOutputStream {

    private final FSDataOutputStream out;
    private final DFSCommitData commitData;
    private final boolean autoCommit;
    private final DFSBackendFS.FileCommitter committer;
    /**
     * Makes close idempotent: the stream closes and any auto-commit runs at most once, even when
     * close is called again.
     */
    private boolean closed;

    public DFSOutputStream(FSDataOutputStream out, Path tmp, Path dst, boolean autoCommit,
                           DFSBackendFS.FileCommitter committer) {
        this.out = out;
        this.commitData = new DFSCommitData(tmp.toString(), dst.toString());
        this.autoCommit = autoCommit;
        this.committer = committer;
    }

    @Override
    public CommitData commitData() {
        return commitData;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before out.close, so a close that throws is not repeated and the commit is then
        // never attempted.
        closed = true;
        out.close();
        if (autoCommit) {
            committer.commit(commitData);
        }
    }
}
