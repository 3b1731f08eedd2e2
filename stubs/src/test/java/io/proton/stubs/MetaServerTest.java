package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.ListResponse;
import io.proton.core.meta.client.MetaClient;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import static org.junit.Assert.*;

public class MetaServerTest {

    @Test
    public void metaClientAgainstBackend() throws Exception {
        Configuration hconf = new Configuration();
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(hconf).numDataNodes(1).build();
        String ns = "proton.ns.hdfs." + cluster.getURI().getAuthority() + ".";
        hconf.set(ns + "backendfs.impl", DFSBackendFS.class.getName());
        hconf.setInt(ns + "block-size", 1024);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        hconf.set(ConfKeys.META_SERVER_ADDRESS.key(), "127.0.0.1:" + port);
        Conf conf = Conf.copyOf(hconf);
        String root = cluster.getURI().toString();
        try (MetaServer server = new MetaServer(conf, InetAddress.getLoopbackAddress(), port, List.of(Endpoint.of("127.0.0.1", 9)));
             BackendFSPool pool = new BackendFSPool(conf); MetaClient meta = new MetaClient(conf)) {
            server.start();
            assertTrue(meta.mkdirs(root + "/m/a", 493, true).isDir());
            meta.mkdirs(root + "/m/b", 493, false);

            FSOutputStream out = pool.getOrCreate(root + "/m/c/f").create(root + "/m/c/f", false);
            out.write(new byte[2500]);
            out.close();
            FileStatus f = meta.commitFile(root + "/m/c/f", 420, true, out.commitData(), 2500);
            assertEquals(root + "/m/c/f", f.src());
            assertEquals(2500, f.length());
            assertFalse(f.checksum().isEmpty());
            assertEquals(f.checksum(), meta.getFileStatus(root + "/m/c/f").checksum());

            ListResponse page = meta.list(root + "/m", "", 2);
            assertEquals(List.of(root + "/m/a", root + "/m/b"), List.of(page.results().get(0).src(), page.results().get(1).src()));
            assertTrue(page.hasMore());
            page = meta.list(root + "/m", page.nextMarker(), 2);
            assertEquals(1, page.results().size());
            assertTrue(page.results().get(0).isDir());
            assertFalse(page.hasMore());

            List<BlockInfo> blocks = meta.getBlocks(root + "/m/c/f", 0, 2500);
            assertEquals(3, blocks.size());
            assertEquals(2048, blocks.get(2).offset());
            assertEquals(452, blocks.get(2).numBytes());
            assertEquals(9, blocks.get(0).locations()[0].port());
            List<BlockInfo> middle = meta.getBlocks(root + "/m/c/f", 1500, 100);
            assertEquals(1, middle.size());
            assertEquals(blocks.get(1).blockId(), middle.get(0).blockId());

            meta.rename(root + "/m/c/f", root + "/m/a/g");
            assertEquals(2500, meta.getFileStatus(root + "/m/a/g").length());
            assertThrows(PathIsNotEmptyDirectoryException.class, () -> meta.delete(root + "/m/a", false));
            meta.delete(root + "/m", true);
            assertThrows(FileNotFoundException.class, () -> meta.getFileStatus(root + "/m/a/g"));
            assertThrows(FileNotFoundException.class, () -> meta.delete(root + "/m", true));
        } finally {
            cluster.shutdown();
        }
    }
}
