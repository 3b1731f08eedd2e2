/*
 * Converts between the project's Endpoint and InetSocketAddress, and turns an inactive connection
 * into an IOException naming its id.
 */
package io.proton.core.util;

import io.proton.common.util.Endpoint;
import io.proton.core.ipc.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ConnUtils {

    private ConnUtils() {
    }

    public static InetSocketAddress toSocketAddress(Endpoint endpoint) {
        // This InetSocketAddress constructor tries to resolve the host name.
        return new InetSocketAddress(endpoint.host(), endpoint.port());
    }

    public static Endpoint toEndpoint(InetSocketAddress address) {
        // getHostString gives the host name or literal address without a reverse lookup.
        return Endpoint.of(address.getHostString(), address.getPort());
    }

    public static void checkActive(Connection conn) throws IOException {
        if (!conn.isActive()) {
            throw new IOException(String.format("Connection %s is not active", conn.connectionId()));
        }
    }
}
