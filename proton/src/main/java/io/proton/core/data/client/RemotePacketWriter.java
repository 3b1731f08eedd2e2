/*
 * Writes each packet straight to a peer through DataUtils.sendPacket; abort and close do nothing,
 * so this writer never closes the peer.
 */
package io.proton.core.data.client;

import io.proton.core.data.Packet;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.data.peer.Peer;
import io.proton.core.util.DataUtils;

import java.io.IOException;

public class RemotePacketWriter implements PacketWriter {
  private Peer peer;

  public RemotePacketWriter(Peer peer) {
    this.peer = peer;
  }

  @Override
  public void write(Packet packet) throws IOException {
    DataUtils.sendPacket(peer, packet);
  }

  @Override
  public void abort() {

  }

  @Override
  public void close() throws IOException {

  }
}
