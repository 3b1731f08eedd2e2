package io.proton.core.data.client;

import java.io.IOException;

/**
 * Opens a new connection to a key, e.g. a peer to a data server endpoint.
 */
public interface ConnFactory<K, V> {

  /**
   * Called by ConnPool only when no live idle connection is left for the key.
   */
  V open(K key) throws IOException;
}
