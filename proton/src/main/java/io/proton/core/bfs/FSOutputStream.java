package io.proton.core.bfs;

import java.io.OutputStream;

/**
 * A backend output stream whose data becomes visible only once its commit data is committed.
 */
public abstract class FSOutputStream extends OutputStream {

    /**
     * What commits (or aborts) the written data, for the caller when the stream does not commit itself.
     */
    public abstract CommitData commitData();
}
