/*
 * Immutable host and port pair made through of. Equality and hash use both fields, so equal pairs
 * find the same map entry; toString gives host:port, e.g. localhost:8020.
 */
package io.proton.common.util;

import java.util.Objects;

/**
 * Host and port of a server; a key of connection pools.
 */
public class Endpoint {
    private final String host;
    private final int port;

    private Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Endpoint of(String host, int port) {
        return new Endpoint(host, port);
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Endpoint)) return false;
        Endpoint that = (Endpoint) o;
        // Hosts match as exact strings, so a host name and its IP address make different
        // endpoints; Objects.equals lets host be null.
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
