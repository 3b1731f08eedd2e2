package io.proton.core.data.client;

import io.proton.common.util.CommonUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps idle connections per key for reuse. At most maxSize idle connections are kept in all;
 * one that has been idle for longer than ttlMs is closed instead of being handed out again.
 */
public class ConnPool<K, V extends Closeable> implements Closeable {
  private final ConnFactory<K, V> factory;
  private final int maxSize;
  private final int ttlMs;
  private final Map<K, Deque<Idle<V>>> idle = new HashMap<>();
  private int idleCount;
  private boolean closed;

  public ConnPool(ConnFactory<K, V> factory, int maxSize, int ttlMs) {
    this.factory = factory;
    this.maxSize = maxSize;
    this.ttlMs = ttlMs;
  }

  /**
   * Returns the most recently released live connection to the key, or opens a new one.
   */
  public V acquire(K key) throws IOException {
    synchronized (this) {
      Deque<Idle<V>> conns = idle.get(key);
      while (conns != null && !conns.isEmpty()) {
        Idle<V> conn = conns.pollFirst();
        idleCount--;
        // since is set at release, so ttlMs limits idle time, not the connection's age.
        if (System.currentTimeMillis() - conn.since <= ttlMs) {
          return conn.conn;
        }
        // Expired connections are closed one by one until a live one turns up or the key's queue
        // is empty.
        CommonUtils.runQuietly(conn.conn::close);
      }
    }
    // Opened outside the lock, so a slow connect does not hold up other callers.
    return factory.open(key);
  }

  /**
   * Takes back a connection that is ready for the next request; it is closed when the pool is
   * full or closed.
   */
  public void release(K key, V conn) {
    synchronized (this) {
      // idleCount covers all keys together. With maxSize 0 nothing is ever kept.
      if (!closed && idleCount < maxSize) {
        // addFirst here and pollFirst in acquire hand out the most recently released connection
        // first.
        idle.computeIfAbsent(key, k -> new ArrayDeque<>()).addFirst(new Idle<>(conn));
        idleCount++;
        return;
      }
    }
    CommonUtils.runQuietly(conn::close);
  }

  @Override
  public synchronized void close() throws IOException {
    closed = true;
    for (Deque<Idle<V>> conns : idle.values()) {
      for (Idle<V> conn : conns) {
        CommonUtils.runQuietly(conn.conn::close);
      }
    }
    idle.clear();
    idleCount = 0;
  }

  private static class Idle<V> {
    final V conn;
    final long since = System.currentTimeMillis();

    Idle(V conn) {
      this.conn = conn;
    }
  }
}
