/*
 * Abstract RPC server that keeps named protobuf BlockingServices and owns three parts built from
 * configuration: a call runner, a scheduler that is handed that call runner, and a connection
 * manager. Services must be registered before start, because doStart refuses to run with none. It
 * then starts the runner, the scheduler and the manager in that order. doStop stops the scheduler
 * first, then the runner, then the manager, wrapping each call separately in
 * CommonUtils.runQuietly. The static factory returns the Netty-based subclass with one service
 * already registered.
 */
package io.proton.core.ipc.server;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.ipc.AbstractService;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.com.google.protobuf.BlockingService;

import java.net.InetAddress;
import java.util.Map;

public abstract class RpcServer extends AbstractService {

    /**
     * Keyed by service name; a concurrent map, so registration can race with other access without
     * external locking.
     */
    protected final Map<String, BlockingService> services = Maps.newConcurrentMap();

    protected final InetAddress bindAddr;

    protected final int port;
    protected final Scheduler scheduler;
    protected final CallRunner callRunner;

    protected final ConnectionManager manager;

    public RpcServer(InetAddress bindAddr, int port, Conf conf) {
        this.bindAddr = bindAddr;
        this.port = port;
        callRunner = new CallRunner(conf);
        // Built after callRunner because the scheduler takes the runner in its constructor.
        scheduler = new Scheduler(callRunner, conf);
        manager = new ConnectionManager();
    }

    public void registerService(String serviceName, BlockingService service) {
        // Registering an existing name replaces the earlier service.
        services.put(serviceName, service);
    }


    @Override
    public void doStart() throws Exception {
        if (services.size() == 0) {
            throw new RuntimeException("No services, you need add at least one service");
        }
        callRunner.start();
        scheduler.start();
        manager.start();
    }

    @Override
    public void doStop() {
        CommonUtils.runQuietly(scheduler::stop);
        CommonUtils.runQuietly(callRunner::stop);
        CommonUtils.runQuietly(manager::stop);
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public static RpcServer create(String serviceName, BlockingService service, InetAddress bindAddr, int port, Conf conf) {
        RpcServer rpcServer = new NettyRpcServer(bindAddr, port, conf);
        rpcServer.registerService(serviceName, service);
        return rpcServer;
    }
}
