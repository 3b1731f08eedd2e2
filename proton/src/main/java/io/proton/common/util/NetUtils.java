package io.proton.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetUtils {

    private NetUtils() {
    }

    /**
     * Whether the address belongs to this host: a wildcard, a loopback or an interface address.
     */
    public static boolean isLocalAddress(InetAddress addr) throws SocketException {
        // The checks run in this order, so the interface lookup, which may throw SocketException,
        // runs only for other addresses.
        return addr.isAnyLocalAddress() || addr.isLoopbackAddress()
                || NetworkInterface.getByInetAddress(addr) != null;
    }
}
