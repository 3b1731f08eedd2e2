package io.proton.core.data.client;

import java.io.Closeable;
import java.io.IOException;

/**
 * Client for data-server block operations. Each call identifies a block by id and byte count; the
 * caching and eviction calls also carry the file path, checksum and the block's offset in that
 * file.
 */
public interface DataClient extends Closeable {
  /**
   * Async cache block
   *
   * @param blockId block id
   * @param src file path
   * @param fileChecksum file checksum
   * @param offsetInFile offset in file
   * @param numBytes how many bytes this block have
   */
  void asyncCacheBlock(long blockId, String src, String fileChecksum, long offsetInFile,
                       int numBytes) throws IOException;

  /**
   * Unpin block caches
   *
   * @param blockId block id
   * @param numBytes how many bytes this block have
   */
  void unpinBlock(long blockId, int numBytes) throws IOException;

  /**
   * Evict block
   *
   * @param blockId block id
   * @param src file path
   * @param fileChecksum file checksum
   * @param offsetInFile offset in file
   * @param numBytes how many bytes this block have
   */
  void evictBlock(long blockId, String src, String fileChecksum, long offsetInFile,
                  int numBytes) throws IOException;
}
