/*
 * Names a data server by host and port; endpoint turns them into the Endpoint used to reach it,
 * and toString prints host:port.
 */
package io.proton.core.entity;

import io.proton.common.util.Endpoint;

/**
 * A data server holding a block.
 */
public class BlockLocation {
    private final String host;
    private final int port;

    public BlockLocation(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public Endpoint endpoint() {
        return Endpoint.of(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
