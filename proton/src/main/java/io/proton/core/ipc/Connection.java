/*
 * An open link described by its addresses, an id and whether it is active.
 */
package io.proton.core.ipc;

import java.io.Closeable;
import java.net.SocketAddress;

public interface Connection extends Closeable {
    SocketAddress localAddress();

    SocketAddress remoteAddress();

    String connectionId();

    boolean isActive();
}
