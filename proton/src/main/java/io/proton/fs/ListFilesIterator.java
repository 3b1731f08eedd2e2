/*
 * Lists the entries under a path from a metadata client in pages of listBatchSize and turns each
 * into a Hadoop LocatedFileStatus. The constructor fetches the first page with an empty marker.
 * hasNext pulls later pages on demand, and next converts one entry per call, asking the file
 * system for a file's block locations. The current response and its iterator are state that is
 * always replaced together.
 */
package io.proton.fs;

import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.ListResponse;
import io.proton.core.meta.client.MetaClient;
import io.proton.fs.utils.ClientUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.RemoteIterator;

public class ListFilesIterator implements RemoteIterator<LocatedFileStatus> {
    /**
     * Always paired with iterator: iterator walks this response's results, and hasNext swaps both
     * at once.
     */
    private ListResponse response;
    private Iterator<FileStatus> iterator;

    private final MetaClient metaClient;
    private final int listBatchSize;
    private final String path;
    private final FileSystem fs;

    public ListFilesIterator(FileSystem fs, MetaClient metaClient, String path, int listBatchSize) throws IOException {
        this.fs = fs;
        this.metaClient = metaClient;
        this.path = path;
        this.listBatchSize = listBatchSize;
        // The first page is fetched eagerly, so a listing I/O failure surfaces from the
        // constructor.
        this.response = fetchNextBatch(path, "");
        this.iterator = this.response.results().iterator();
    }

    @Override
    public boolean hasNext() throws IOException {
        if (!iterator.hasNext()) {
            if (!response.hasMore())
                return false;
            else {
                // Resumes from the previous response's marker; a new batch is requested only after
                // the current one is exhausted and the server reports more, and is checked in turn,
                // since it may be empty.
                response = fetchNextBatch(path, response.nextMarker());
                iterator = response.results().iterator();
                // Recursing re-runs the check on the new page, so a run of empty pages is passed
                // over one call level per page.
                return hasNext();
            }
        } else {
            return iterator.hasNext();
        }
    }

    private ListResponse fetchNextBatch(String path, String nextMarker) throws IOException {
        return metaClient.list(path, nextMarker, listBatchSize);
    }

    @Override
    public LocatedFileStatus next() throws IOException {
        // The page loading happens inside hasNext, so callers that call only next still move
        // across page boundaries.
        if (!hasNext())
            throw new NoSuchElementException("No more entries in " + path);

        FileStatus result = iterator.next();
        CoreFileStatus fileStatus = ClientUtils.toHadoopFileStatus(result);
        // Directories carry no block locations
        if (result.isDir())
            return new LocatedFileStatus(fileStatus, null);
        else
            return new LocatedFileStatus(fileStatus, fs.getFileBlockLocations(fileStatus, 0, fileStatus.getLen()));
    }
}
