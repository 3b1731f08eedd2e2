/*
 * Hosts MetaService in an RpcServer on a free loopback port, backed by a dynamic proxy, and calls
 * it through an RpcClient and a blocking stub from RpcClientUtils. Tests cover plain calls, remote
 * exceptions mapped back to their Java classes with retries only for unmapped ones, and the
 * client-side timeout. Each test gets a fresh server and client, and the calls counter records
 * every invocation that reaches the proxy.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.server.RpcServer;
import io.proton.core.util.RpcClientUtils;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MetaServerProto.GetFileStatusRequest;
import io.proton.shaded.proto.generated.MetaServerProto.GetFileStatusResponse;
import io.proton.shaded.proto.generated.MetaServerProto.MetaService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RpcClientTest {
    /**
     * Each path maps to the exception the service throws, wrapped in ServiceException. Only /e has
     * the plain IOException type.
     */
    private static final Map<String, IOException> FAILURES = Map.of(
            "/a", new FileNotFoundException("/a"),
            "/b", new FileAlreadyExistsException("/b"),
            "/c", new ParentNotDirectoryException("/c"),
            "/d", new PathIsNotEmptyDirectoryException("/d"),
            "/e", new IOException("disk full at /e"));

    /**
     * Counted on the server side, so each retry shows up as an extra call.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private RpcServer server;
    private RpcClient client;
    private MetaService.BlockingInterface stub;

    // getFileStatus answers a status of the path's length, throws the path's failure, or sleeps on /slow.
    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is then released so the server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Configuration hadoopConf = new Configuration(false);
        hadoopConf.set(ConfKeys.META_SERVER_ADDRESS.key(), "127.0.0.1:" + port);
        hadoopConf.setBoolean(ConfKeys.CLIENT_RPC_DEBUG.key(), true);
        Conf conf = Conf.copyOf(hadoopConf);
        // Every invocation is handled as getFileStatus: args[0] is the controller and args[1] the
        // request.
        MetaService.BlockingInterface impl = (MetaService.BlockingInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MetaService.BlockingInterface.class}, (p, m, args) -> {
                    calls.incrementAndGet();
                    String src = ((GetFileStatusRequest) args[1]).getSrc();
                    if (src.equals("/slow")) {
                        Thread.sleep(3000);
                    }
                    if (FAILURES.containsKey(src)) {
                        throw new ServiceException(FAILURES.get(src));
                    }
                    // The length is the path's character count, so "/dir" reports 4.
                    return GetFileStatusResponse.newBuilder()
                            .setFileStatus(BaseProto.FileStatus.newBuilder().setSrc(src).setLength(src.length())).build();
                });
        server = RpcServer.create(ServiceNames.META_SERVICE, MetaService.newReflectiveBlockingService(impl),
                InetAddress.getLoopbackAddress(), port, conf);
        server.start();
        client = new RpcClient(ServiceNames.META_SERVICE, conf, 1);
        // The factory turns what createMetaStub passes it into a blocking stub over a channel of
        // this client.
        stub = RpcClientUtils.createMetaStub(conf, e -> MetaService.newBlockingStub(client.createRpcChannel(e)));
    }

    @After
    public void tearDown() throws IOException {
        client.close();
        server.stop();
    }

    private BaseProto.FileStatus status(String src) throws ServiceException {
        GetFileStatusRequest req = GetFileStatusRequest.newBuilder().setSrc(src).build();
        return stub.getFileStatus(ProtonRpcController.DEFAULT, req).getFileStatus();
    }

    @Test
    public void stubCallsTheHostedService() throws Exception {
        assertEquals(4, status("/dir").getLength());
        assertEquals("/dir/file", status("/dir/file").getSrc());
    }

    @Test
    public void remoteErrorsMapBackAndOnlyUnmappedOnesAreRetried() {
        // All five failures are tried, with the counter reset before each.
        FAILURES.forEach((src, failure) -> {
            calls.set(0);
            try {
                // retryableRpcCall with 2 retries turns the ServiceException into an IOException
                // of the original class and message. Its cause's message carries the remote class
                // name.
                RpcClientUtils.retryableRpcCall(() -> status(src), 2);
                fail();
            } catch (IOException e) {
                assertTrue(e.getClass().getName(), failure.getClass().isInstance(e));
                assertEquals(failure.getMessage(), e.getMessage());
                assertTrue(e.getCause().getMessage().contains(failure.getClass().getName()));
                // mapped codes are the answer; anything else is tried 1 + 2 times
                assertEquals(src.equals("/e") ? 3 : 1, calls.get());
            }
        });
    }

    @Test
    public void callPastTheClientTimeoutFails() throws Exception {
        // 200 ms against the server's 3 s sleep on /slow.
        client.setClientRpcTimeoutMs(200);
        long start = System.currentTimeMillis();
        try {
            status("/slow");
            fail();
        } catch (ServiceException e) {
            // The timeout surfaces as a ServiceException whose cause is a TimeoutException.
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        // Well under the 3 s sleep, which shows the client did not wait for the reply.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The client keeps working after a timeout: "/ok" has length 3.
        assertEquals(3, status("/ok").getLength());
    }
}
