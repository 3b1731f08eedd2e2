package io.proton.stubs.examples;

import io.proton.common.conf.Conf;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.data.client.DataClient;
import io.proton.core.data.client.DefaultDataClient;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.proto.generated.DataServerProto;
import io.proton.stubs.DataServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Caches, unpins and evicts the one block of a file through DefaultDataClient, against the data
 * server stand-in over a MiniDFSCluster, and prints the data server's cache stat after each call.
 */
public class DataClientExample {
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        URI uri = cluster.getURI();
        conf.set("proton.ns.hdfs." + uri.getAuthority() + ".backendfs.impl", DFSBackendFS.class.getName());
        String src = uri + "/example";
        int len = 100000;
        try (OutputStream out = cluster.getFileSystem().create(new Path(src))) {
            out.write(new byte[len]);
        }
        Conf protonConf = Conf.copyOf(conf);
        File cacheDir = Files.createTempDirectory("data-server-cache").toFile();
        int rpcPort;
        try (ServerSocket s = new ServerSocket(0)) {
            rpcPort = s.getLocalPort();
        }
        try (DataServer server = new DataServer(protonConf, InetAddress.getLoopbackAddress(), rpcPort, 0, cacheDir);
             RpcClient rpcClient = new RpcClient(ServiceNames.DATA_SERVICE, protonConf, 1);
             DataClient client = new DefaultDataClient(protonConf,
                     DataServerProto.DataService.newBlockingStub(rpcClient.createRpcChannel(server.rpcEndpoint())))) {
            server.start();
            client.asyncCacheBlock(0, src, "", 0, len);
            while (server.cacheStat().cacheEntries() == 0) {
                Thread.sleep(10);
            }
            System.out.println("cached:   " + server.cacheStat());
            client.unpinBlock(0, len);
            System.out.println("unpinned: " + server.cacheStat());
            client.evictBlock(0, src, "", 0, len);
            System.out.println("evicted:  " + server.cacheStat());
        } finally {
            cluster.shutdown();
        }
    }
}
