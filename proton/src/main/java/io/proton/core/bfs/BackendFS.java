/*
 * Defines the file-system backend contract: a caller initializes it with a URI and configuration,
 * then reads, writes, lists and moves files by path string. Writes go through create, and the
 * resulting CommitData is passed to commitFile or abortFile to publish or discard the file. The
 * default helpers build on getFileStatus and treat FileNotFoundException as an absent path.
 */
package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.util.Range;
import io.proton.core.entity.FileStatus;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public interface BackendFS extends Closeable {

    void initialize(URI uri, Conf conf) throws IOException;

    Conf conf();

    String workingDir() throws IOException;

    FSInputStream open(String path) throws IOException;

    /**
     * Open file for reading within the given range.
     *
     * @param path             absolute path
     * @param expectedChecksum expected checksum
     * @param expectedRange    range to read
     */
    FSInputStream open(String path, String expectedChecksum, Range expectedRange) throws IOException;

    /**
     * Delegates with autoCommit set to false.
     */
    default FSOutputStream create(String path, boolean overwrite) throws IOException {
        return create(path, overwrite, false);
    }

    FSOutputStream create(String path, boolean overwrite, boolean autoCommit) throws IOException;

    String commitFile(CommitData commitData) throws IOException;

    void abortFile(CommitData commitData) throws IOException;

    FileStatus getFileStatus(String path) throws IOException;

    /**
     * Only FileNotFoundException maps to null; any other IOException still propagates.
     */
    default FileStatus getFileStatusOrNull(String path) throws IOException {
        try {
            return getFileStatus(path);
        } catch (FileNotFoundException fnfe) {
            // ignore
            return null;
        }
    }

    /**
     * A null status also counts as absent, so an implementation may either return null or throw
     * FileNotFoundException for a missing path.
     */
    default boolean exists(String path) throws IOException {
        try {
            return getFileStatus(path) != null;
        } catch (FileNotFoundException fnfe) {
            return false;
        }
    }

    Iterable<FileStatus> list(String path, boolean recursive) throws IOException;

    void mkdirs(String path) throws IOException;

    void rename(String src, String dst) throws IOException;

    boolean delete(String path, boolean recursive) throws IOException;

    @Override
    void close() throws IOException;
}
