/*
 * Stores one server's cache figures as plain fields read through accessors. The six counters are
 * volatile, so a value written by one thread's update call is seen by later reads on other threads
 * without locking. toString joins all nine fields into one line through Guava's toStringHelper.
 */
package io.proton.cache;

import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * Cache statistics of a block IO or data server. Name and capacity are fixed; the counters are
 * set through the update methods.
 */
public class CacheStat {
    private final String name;
    private final long totalBytes;
    private final long usedBytes;
    /**
     * Each update method replaces the stored value outright and adds nothing to it, so callers
     * must pass running totals; a caller that passes a delta overwrites the earlier count.
     */
    private volatile long cacheBytes;
    private volatile long cacheEntries;
    private volatile long cacheMissCount;
    private volatile long cacheHitCount;
    private volatile long writeBytes;
    private volatile long readBytes;

    public CacheStat(String name, long totalBytes, long usedBytes) {
        this.name = name;
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
    }

    public String name() {
        return name;
    }

    public long totalBytes() {
        return totalBytes;
    }

    public long usedBytes() {
        return usedBytes;
    }

    public long cacheBytes() {
        return cacheBytes;
    }

    public long cacheEntries() {
        return cacheEntries;
    }

    public long cacheMissCount() {
        return cacheMissCount;
    }

    public long cacheHitCount() {
        return cacheHitCount;
    }

    public long writeBytes() {
        return writeBytes;
    }

    public long readBytes() {
        return readBytes;
    }

    public void updateCacheBytes(long cacheBytes) {
        this.cacheBytes = cacheBytes;
    }

    public void updateCacheEntries(long cacheEntries) {
        this.cacheEntries = cacheEntries;
    }

    public void updateCacheMissCount(long cacheMissCount) {
        this.cacheMissCount = cacheMissCount;
    }

    public void updateCacheHitCount(long cacheHitCount) {
        this.cacheHitCount = cacheHitCount;
    }

    public void updateWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    public void updateReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    @Override
    public String toString() {
        // Each volatile counter is read on its own here, so an update on another thread may land
        // between two fields of the same string.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("totalBytes", totalBytes)
                .add("usedBytes", usedBytes)
                .add("cacheBytes", cacheBytes)
                .add("cacheEntries", cacheEntries)
                .add("cacheMissCount", cacheMissCount)
                .add("cacheHitCount", cacheHitCount)
                .add("writeBytes", writeBytes)
                .add("readBytes", readBytes)
                .toString();
    }
}
