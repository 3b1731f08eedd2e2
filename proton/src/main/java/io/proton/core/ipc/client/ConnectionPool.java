/*
 * Pools ClientConnections per Endpoint on top of the shaded HttpCore AbstractConnPool, with
 * per-endpoint and total connection caps read from configuration.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.shaded.org.apache.http.pool.AbstractConnPool;
import io.proton.shaded.org.apache.http.pool.ConnFactory;
import io.proton.shaded.org.apache.http.pool.PoolEntry;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionPool extends AbstractConnPool<Endpoint, ClientConnection, ConnectionPool.ProtonPoolEntry> {
    /**
     * Static, so entry ids are unique across every pool in the JVM: "0", "1", and so on.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    public ConnectionPool(ConnFactory<Endpoint, ClientConnection> connFactory, Conf conf) {
        super(connFactory,
                conf.get(ConfKeys.RPC_CLIENT_MAX_CONNS_PER_ROUTE),
                conf.get(ConfKeys.RPC_CLIENT_MAX_CONNS));
    }

    public Future<ProtonPoolEntry> lease(Endpoint endpoint) {
        // Leases without any state object
        return super.lease(endpoint, null);
    }

    @Override
    protected ProtonPoolEntry createEntry(Endpoint endpoint, ClientConnection conn) {
        return new ProtonPoolEntry(Long.toString(COUNTER.getAndIncrement()), endpoint, conn);
    }


    public static class ProtonPoolEntry extends PoolEntry<Endpoint, ClientConnection> {

        public ProtonPoolEntry(String id, Endpoint route, ClientConnection conn) {
            super(id, route, conn);
        }

        @Override
        public void close() {
            // Errors from closing are swallowed so that the pool's own cleanup continues.
            CommonUtils.runQuietly(this.getConnection()::close);
        }

        @Override
        public boolean isClosed() {
            // An inactive channel counts as closed, which lets the pool drop a dead connection
            // instead of handing it out again.
            return !this.getConnection().isActive();
        }
    }
}
