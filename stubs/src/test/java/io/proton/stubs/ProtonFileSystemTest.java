package io.proton.stubs;

import io.proton.fs.CoreFileSystem;
import io.proton.fs.ProtonFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ProtonFileSystemTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Launcher launcher;

    @BeforeClass
    public static void start() throws Exception {
        launcher = new Launcher(tmp.newFolder());
    }

    @AfterClass
    public static void stop() throws Exception {
        launcher.close();
    }

    private static Configuration conf(boolean cache) {
        Configuration conf = new Configuration();
        launcher.clientConf.forEach(e -> conf.set(e.getKey(), e.getValue()));
        conf.setBoolean("proton.cache.enabled", cache);
        conf.setInt("proton.hdfs.list.batch-size", 2);
        // MiniDFSCluster's own HDFS instances sit in the same JVM's file system cache.
        conf.setBoolean("fs.hdfs.impl.disable.cache", true);
        return conf;
    }

    private static String shell(Configuration conf, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals(0, ToolRunner.run(new FsShell(conf), args));
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    private static byte[] read(FileSystem fs, Path path) throws Exception {
        try (FSDataInputStream in = fs.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copyBytes(in, out, 4096);
            return out.toByteArray();
        }
    }

    @Test
    public void passThroughDelegatesToHdfsAndCountsBytes() throws Exception {
        Configuration conf = conf(false);
        FileSystem fs = FileSystem.get(URI.create(conf.get("fs.defaultFS")), conf);
        assertTrue(((ProtonFileSystem) fs).getDelegateFs() instanceof DistributedFileSystem);
        java.io.File local = tmp.newFile();
        Files.write(local.toPath(), "pass through".getBytes());
        FileSystem.Statistics stats = FileSystem.getStatistics("hdfs", ProtonFileSystem.class);
        long written = stats.getBytesWritten();
        long read = stats.getBytesRead();

        shell(conf, "-mkdir", "-p", "/pt");
        shell(conf, "-put", local.getPath(), "/pt/a");
        assertTrue(shell(conf, "-ls", "/pt").contains("/pt/a"));
        assertEquals("pass through", shell(conf, "-cat", "/pt/a"));
        shell(conf, "-mv", "/pt/a", "/pt/b");
        assertEquals(12, stats.getBytesWritten() - written);
        assertEquals(12, stats.getBytesRead() - read);
        shell(conf, "-rm", "/pt/b");
        assertFalse(fs.exists(new Path("/pt/b")));
    }

    @Test
    public void cacheModeGoesThroughMetaAndDataServers() throws Exception {
        Configuration conf = conf(true);
        FileSystem fs = FileSystem.newInstance(URI.create(conf.get("fs.defaultFS")), conf);
        assertTrue(((ProtonFileSystem) fs).getDelegateFs() instanceof CoreFileSystem);
        byte[] data = new byte[(5 << 20) / 2];
        new Random(1).nextBytes(data);
        java.io.File local = tmp.newFile();
        Files.write(local.toPath(), data);

        shell(conf, "-mkdir", "-p", "/c/d");
        shell(conf, "-put", local.getPath(), "/c/d/big");
        for (int i = 0; i < 3; i++) {
            shell(conf, "-put", local.getPath(), "/c/d/f" + i);
        }
        String ls = shell(conf, "-ls", "/c/d");
        assertTrue(ls, ls.startsWith("Found 4 items"));
        assertEquals(data.length + " rw-r--r--", shell(conf, "-stat", "%b %A", "/c/d/big").trim());
        assertEquals(launcher.cluster.getFileSystem().getFileStatus(new Path("/c/d/big")).getGroup(),
                shell(conf, "-stat", "%g", "/c/d/big").trim());
        assertTrue(shell(conf, "-checksum", "/c/d/big").contains("PROTON"));
        shell(conf, "-mv", "/c/d/f0", "/c/moved");
        assertArrayEquals(data, read(fs, new Path("/c/moved")));

        Path big = new Path("/c/d/big");
        try (FSDataInputStream in = fs.open(big)) {
            in.seek(1500000);
            assertEquals(data[1500000], (byte) in.read());
            byte[] buf = new byte[100];
            in.readFully(1048576 - 50, buf);
            assertArrayEquals(Arrays.copyOfRange(data, 1048576 - 50, 1048576 + 50), buf);
        }
        BlockLocation[] blocks = fs.getFileBlockLocations(fs.getFileStatus(big), 0, data.length);
        assertEquals(3, blocks.length);
        assertEquals(launcher.dataServer.streamEndpoint().toString(), blocks[2].getNames()[0]);
        RemoteIterator<LocatedFileStatus> located = fs.listLocatedStatus(new Path("/c/d"));
        assertEquals(3, located.next().getBlockLocations().length);
        int count = 0;
        for (RemoteIterator<?> it = fs.listStatusIterator(new Path("/c/d")); it.hasNext(); it.next()) {
            count++;
        }
        assertEquals(3, count);
        located.next();
        fs.delete(new Path("/c/d/f2"), false);
        assertFalse(located.hasNext()); // the next page is empty

        assertThrows(FileAlreadyExistsException.class, () -> fs.create(big, false));
        assertThrows(ParentNotDirectoryException.class, () -> fs.create(new Path(big, "x")));
        try (FSDataOutputStream out = fs.create(new Path("/c/small"))) {
            out.write(data, 0, 10);
        }
        assertArrayEquals(Arrays.copyOf(data, 10), read(fs, new Path("/c/small")));

        long served = launcher.dataServer.cacheStat().cacheMissCount();
        assertArrayEquals(data, read(fs, big));
        assertEquals(served + 3, launcher.dataServer.cacheStat().cacheMissCount());
        launcher.dataServer.close();
        assertArrayEquals(data, read(fs, big));

        String hdfsMessage = assertThrows(PathIsNotEmptyDirectoryException.class,
                () -> launcher.cluster.getFileSystem().delete(new Path("/c"), false)).getMessage();
        assertEquals(hdfsMessage, assertThrows(PathIsNotEmptyDirectoryException.class,
                () -> fs.delete(new Path("/c"), false)).getMessage());
        shell(conf, "-rm", "-r", "/c");
        assertFalse(fs.exists(new Path("/c")));
        fs.close();
    }
}
