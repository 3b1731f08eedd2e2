/*
 * Opens a TCP connection to an endpoint and wraps it in a SocketPeer whose read and write timeouts
 * come from the client data configuration.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.data.peer.Peer;
import io.proton.core.data.peer.SocketPeer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public class PeerFactory implements ConnFactory<Endpoint, Peer> {
  private final Conf conf;

  public PeerFactory(Conf conf) {
    this.conf = conf;
  }

  @Override
  public Peer open(Endpoint ep) throws IOException {
    // setup connection
    SocketChannel ch = SocketChannel.open(new InetSocketAddress(ep.host(), ep.port()));
    // SocketChannel.open(address) has already connected in blocking mode; only after that is the
    // channel switched to non-blocking, with Nagle's delay turned off and keep-alive turned on.
    ch.configureBlocking(false);
    ch.setOption(StandardSocketOptions.TCP_NODELAY, true);
    ch.setOption(StandardSocketOptions.SO_KEEPALIVE, true);

    try {
      int readTimeout = conf.get(ConfKeys.CLIENT_DATA_READ_TIMEOUT_MS).intValue();
      int writeTimeout = conf.get(ConfKeys.CLIENT_DATA_WRITE_TIMEOUT_MS).intValue();
      return new SocketPeer(ch, readTimeout, writeTimeout);
    } catch (IOException e) {
      // If building the peer fails, the channel is closed quietly before the error is rethrown, so
      // the connection is not left open.
      CommonUtils.runQuietly(ch::close);
      throw e;
    }
  }

  public Conf conf() {
    return this.conf;
  }
}
