/*
 * Exercises DFSBackendFS against a one-datanode MiniDFSCluster that all tests share, reached
 * through a BackendFSPool keyed by namespace authority. Files are written either in two phases
 * (write, close, then commitFile or abortFile) or with auto commit. The tests also cover ranged
 * reads, create's refusals, listing, rename and delete. The cluster persists across tests, so each
 * one works under its own subdirectory of the root URI.
 */
package io.proton.core.bfs.hadoop;

import io.proton.common.conf.Conf;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DFSBackendFSTest {
    private static MiniDFSCluster cluster;
    private static BackendFSPool pool;
    private static BackendFS bfs;
    private static String root;

    @BeforeClass
    public static void setUp() throws IOException {
        Configuration conf = new Configuration();
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        URI uri = cluster.getURI();
        root = uri.toString();
        // The pool picks the BackendFS class from proton.ns.hdfs.<authority>.backendfs.impl, so
        // this key must be set before the pool copies conf.
        conf.set("proton.ns.hdfs." + uri.getAuthority() + ".backendfs.impl", DFSBackendFS.class.getName());
        pool = new BackendFSPool(Conf.copyOf(conf));
        bfs = pool.getOrCreate(uri);
    }

    @AfterClass
    public static void tearDown() throws IOException {
        pool.close();
        cluster.shutdown();
    }

    /**
     * Returns the already-closed stream so callers can take its commitData. With autoCommit false,
     * the data stays invisible until commitFile.
     */
    private static FSOutputStream write(String path, boolean overwrite, boolean autoCommit, String data) throws IOException {
        FSOutputStream out = bfs.create(path, overwrite, autoCommit);
        out.write(data.getBytes(StandardCharsets.UTF_8));
        out.close();
        return out;
    }

    private static String read(String path) throws IOException {
        try (FSInputStream in = bfs.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void commitMakesFileVisibleAndAbortLeavesNothing() throws IOException {
        String f = root + "/c/f";
        bfs.mkdirs(root + "/c");
        FSOutputStream out = write(f, false, false, "one");
        // Closing a stream that does not auto-commit leaves the destination absent.
        assertFalse(bfs.exists(f));
        // commitFile returns the checksum that getFileStatus then reports; the length 3 is the
        // bytes of "one".
        String checksum = bfs.commitFile(out.commitData());
        FileStatus status = bfs.getFileStatus(f);
        assertEquals(3, status.length());
        assertEquals(checksum, status.checksum());
        assertFalse(checksum.isEmpty());
        // Any path under the same authority gives back the same pooled instance.
        assertSame(bfs, pool.getOrCreate(f));

        // Overwrite with auto commit replaces the content at close, and the new content yields a
        // different checksum.
        write(f, true, true, "two!");
        assertEquals("two!", read(f));
        assertNotEquals(checksum, bfs.getFileStatus(f).checksum());

        // The parent directory "new" does not exist beforehand; committing still makes the file
        // readable there.
        FSOutputStream nested = write(root + "/c/new/h", false, false, "h");
        bfs.commitFile(nested.commitData());
        assertEquals("h", read(root + "/c/new/h"));

        // The cast to DFSCommitData exposes the temporary and destination paths, and after
        // abortFile neither of them exists.
        DFSCommitData aborted = (DFSCommitData) write(root + "/c/g", false, false, "x").commitData();
        bfs.abortFile(aborted);
        assertFalse(bfs.exists(aborted.tmp()));
        assertFalse(bfs.exists(aborted.dst()));
    }

    @Test
    public void rangeStreamReadsOnlyWithinItsRange() throws IOException {
        write(root + "/g", false, true, "abcdef");
        byte[] buf = new byte[4];
        // Range.of(1, 3) covers bytes 1 to 3 of "abcdef", which is "bcd".
        try (FSInputStream in = bfs.open(root + "/g", "", Range.of(1, 3))) {
            // A positional read at 5 lies outside [1, 4), so it gives -1.
            assertEquals(-1, in.read(5, buf, 0, 1));
            // A sequential read stops at the range end: it returns 3 bytes although the buffer
            // holds 4, and the next read gives -1.
            assertEquals(3, in.read(buf, 0, 4));
            assertEquals(-1, in.read(buf, 0, 4));
            // A positional read from 2 is clipped at the range end 4, giving the two bytes "cd".
            assertEquals(2, in.read(2, buf, 0, 4));
            assertEquals("cd", new String(buf, 0, 2, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void createRefusesDirectoryExistingFileAndFileParent() throws IOException {
        bfs.mkdirs(root + "/r/d");
        write(root + "/r/f", false, true, "f");
        // Creating over a directory fails even with overwrite true. Creating over an existing file
        // fails without overwrite, and creating under a file parent fails with
        // ParentNotDirectoryException.
        assertThrows(FileAlreadyExistsException.class, () -> bfs.create(root + "/r/d", true));
        assertThrows(FileAlreadyExistsException.class, () -> bfs.create(root + "/r/f", false));
        assertThrows(ParentNotDirectoryException.class, () -> bfs.create(root + "/r/f/g", true));
    }

    @Test
    public void listMkdirsRenameDelete() throws IOException {
        bfs.mkdirs(root + "/l/a/b");
        write(root + "/l/a/f", false, true, "f");
        // A recursive listing returns every entry under /l in this order, while a non-recursive
        // one returns only the direct child.
        assertEquals(List.of(root + "/l/a", root + "/l/a/b", root + "/l/a/f"), srcs(bfs.list(root + "/l", true)));
        assertEquals(List.of(root + "/l/a"), srcs(bfs.list(root + "/l", false)));

        bfs.rename(root + "/l/a", root + "/l/z");
        assertEquals("f", read(root + "/l/z/f"));
        // The source is gone after the first rename, so renaming it again throws.
        assertThrows(IOException.class, () -> bfs.rename(root + "/l/a", root + "/l/y"));

        // A non-recursive delete refuses a non-empty directory; a recursive one returns true.
        assertThrows(PathIsNotEmptyDirectoryException.class, () -> bfs.delete(root + "/l/z", false));
        assertTrue(bfs.delete(root + "/l/z", true));
        assertFalse(bfs.exists(root + "/l/z"));
    }

    private static List<String> srcs(Iterable<FileStatus> statuses) {
        List<String> srcs = new ArrayList<>();
        statuses.forEach(s -> srcs.add(s.src()));
        return srcs;
    }
}
