/*
 * Contract for path-based metadata operations: opening a file, status lookup, block lists for a
 * byte range, committing or loading files, creating or loading directories, deletion, paged
 * listing with a marker and limit, and rename. It extends Closeable, so callers release an
 * implementation with close.
 */
package io.proton.core.meta.client;

import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface Meta extends Closeable {

    FileStatus openFile(String src) throws IOException;

    FileStatus getFileStatus(String src) throws IOException;

    List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException;

    FileStatus commitFile(String src, int perm, boolean createParent, CommitData commitData,
        long totalBytes) throws IOException;

    FileStatus loadFile(String src, int perm, boolean createParent, String checksum, long totalBytes) throws IOException;

    void delete(String src, boolean recursive) throws IOException;

    FileStatus mkdirs(String src, int perm, boolean createParent) throws IOException;

    FileStatus loadDirs(String src, int perm, boolean createParent) throws IOException;

    /**
     * Returns one page of entries; MetaClient sends a null marker as an empty string.
     */
    ListResponse list(String src, String marker, int limit) throws IOException;

    void rename(String src, String dest) throws IOException;
}
