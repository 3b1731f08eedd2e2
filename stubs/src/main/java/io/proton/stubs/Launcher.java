package io.proton.stubs;

import io.proton.common.conf.Conf;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Starts HDFS (MiniDFSCluster), the meta server and one data server on loopback ports, writes the
 * client configuration as CONF_DIR/core-site.xml, for the Hadoop shell to find on its class path,
 * and runs until stopped.
 * Usage: Launcher CONF_DIR [WORK_DIR]
 */
public class Launcher implements Closeable {
    final MiniDFSCluster cluster;
    final DataServer dataServer;
    final MetaServer metaServer;
    /**
     * What a client needs: ProtonFileSystem for hdfs, the meta server and the namespace's settings.
     */
    final Configuration clientConf = new Configuration(false);

    public Launcher(File workDir) throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(workDir, "dfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        cluster.waitActive();
        String authority = "127.0.0.1:" + cluster.getNameNodePort();
        String ns = "proton.ns.hdfs." + authority + ".";
        clientConf.set("fs.defaultFS", "hdfs://" + authority);
        clientConf.set("fs.hdfs.impl", "io.proton.fs.ProtonFileSystem");
        clientConf.set("proton.cache.enabled", "false");
        clientConf.set(ns + "backendfs.impl", "io.proton.core.bfs.hadoop.DFSBackendFS");
        clientConf.set(ns + "block-size", "1048576");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int metaPort = freePort();
        clientConf.set("proton.meta.server.address", loopback.getHostAddress() + ":" + metaPort);

        Configuration serverConf = new Configuration(conf);
        clientConf.forEach(e -> serverConf.set(e.getKey(), e.getValue()));
        dataServer = new DataServer(Conf.copyOf(serverConf), loopback, freePort(), 0, new File(workDir, "cache"));
        dataServer.start();
        metaServer = new MetaServer(Conf.copyOf(serverConf), loopback, metaPort,
                Collections.singletonList(dataServer.streamEndpoint()));
        metaServer.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws IOException {
        metaServer.close();
        dataServer.close();
        cluster.shutdown();
    }

    public static void main(String[] args) throws Exception {
        File confFile = new File(args[0], "core-site.xml");
        confFile.getParentFile().mkdirs();
        Launcher launcher = new Launcher(args.length > 1 ? new File(args[1]) : Files.createTempDirectory("proton").toFile());
        try (OutputStream out = new FileOutputStream(confFile)) {
            launcher.clientConf.writeXml(out);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                launcher.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.printf("HDFS %s, meta server %s, data server %s (stream) %s (rpc)%n",
                launcher.clientConf.get("fs.defaultFS"), launcher.clientConf.get("proton.meta.server.address"),
                launcher.dataServer.streamEndpoint(), launcher.dataServer.rpcEndpoint());
        System.out.println("Client configuration written to " + confFile.getAbsolutePath());
        Thread.currentThread().join();
    }
}
