/*
 * Counts every byte it passes to the backend stream. On the first close it closes the backend
 * stream and then commits the file through the meta client with the backend's commit data and the
 * byte count; a second close does nothing.
 */
package io.proton.fs;

import io.proton.core.bfs.FSOutputStream;
import io.proton.core.meta.client.MetaClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the backend stream; on close the data is committed through the meta server.
 */
public class CoreFSOutputStream extends OutputStream {
    private final FSOutputStream backOut;
    private final MetaClient metaClient;
    private final String path;
    private final int mode;
    private final boolean createParent;
    /**
     * The file length reported at commit; it only counts bytes whose write to the backend did not
     * throw.
     */
    private long bytesWritten;
    private boolean closed;

    public CoreFSOutputStream(FSOutputStream backOut, MetaClient metaClient, String path, int mode,
                              boolean createParent) {
        this.backOut = backOut;
        this.metaClient = metaClient;
        this.path = path;
        this.mode = mode;
        this.createParent = createParent;
    }

    @Override
    public void write(int b) throws IOException {
        backOut.write(b);
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        backOut.write(b, off, len);
        bytesWritten += len;
    }

    @Override
    public void flush() throws IOException {
        backOut.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before anything can throw, so a failed backend close or commit is never attempted
        // again by a later close.
        closed = true;
        backOut.close();
        // The backend stream is closed before its commit data is read and the file is committed
        // with the mode and createParent flag fixed at construction.
        metaClient.commitFile(path, mode, createParent, backOut.commitData(), bytesWritten);
    }
}
