/*
 * Holds an immutable snapshot of the metadata of one file or directory: its path string, length,
 * directory flag, access and modification times, permission mode, group, owner, checksum, block
 * size and replication. Instances come from one of two places. of() copies the path, length,
 * times, permission and ownership out of a Hadoop FileStatus and takes the other three values from
 * the caller. The Builder's copy() lets a caller start from an existing status and override single
 * fields. Equality, hashing and toString all cover the same eleven fields, so two statuses that
 * differ only in checksum are unequal.
 */
package io.proton.core.entity;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Entity represents a file info.
 */
public class FileStatus {
    /**
     * Path as a string; of() fills it from the Hadoop Path's toString().
     */
    private final String src;
    private final long length;
    private final boolean isDir;
    private final long accessTime;
    private final long modifiedTime;
    /**
     * Permission value as returned by FsPermission.toOctal() when built through of(); the builder
     * stores whatever int it is given.
     */
    private final int mode;
    private final String group;
    private final String owner;
    /**
     * Not taken from the Hadoop status; it always comes from the caller of of() or from the
     * builder, and nothing here rejects null.
     */
    private final String checksum;
    private final int blockSize;
    private final int replication;

    /**
     * Private, so instances come only through of() or Builder.build(); no argument is checked
     * here.
     */
    private FileStatus(String src, long length, boolean isDir, long accessTime, long modifiedTime, int mode,
                       String group, String owner, String checksum, int blockSize, int replication) {
        this.src = src;
        this.length = length;
        this.isDir = isDir;
        this.accessTime = accessTime;
        this.modifiedTime = modifiedTime;
        this.mode = mode;
        this.group = group;
        this.owner = owner;
        this.checksum = checksum;
        this.blockSize = blockSize;
        this.replication = replication;
    }

    public String src() {
        return this.src;
    }

    public long length() {
        return this.length;
    }

    public boolean isDir() {
        return isDir;
    }

    public long accessTime() {
        return accessTime;
    }

    public long modifiedTime() {
        return modifiedTime;
    }

    public int mode() {
        return mode;
    }

    public String group() {
        return group;
    }

    public String owner() {
        return owner;
    }

    public String checksum() {
        return checksum;
    }

    public int blockSize() {
        return blockSize;
    }

    public int replication() {
        return replication;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eleven fields that equals() compares, which keeps equal statuses at
        // equal hash codes.
        return Objects.hash(src, length, isDir, accessTime, modifiedTime, mode, group, owner, checksum, blockSize, replication);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails the instanceof test and yields false.
        if (!(o instanceof FileStatus)) return false;
        FileStatus that = (FileStatus) o;
        // Primitive fields are boxed by Objects.equals and compared by value; the string fields
        // may be null on either side.
        return Objects.equals(src, that.src) &&
                Objects.equals(length, that.length) &&
                Objects.equals(isDir, that.isDir) &&
                Objects.equals(accessTime, that.accessTime) &&
                Objects.equals(modifiedTime, that.modifiedTime) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(group, that.group) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(checksum, that.checksum) &&
                Objects.equals(blockSize, that.blockSize) &&
                Objects.equals(replication, that.replication);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("src", src)
                .add("length", length)
                .add("isDir", isDir)
                .add("accessTime", accessTime)
                .add("modifiedTime", modifiedTime)
                .add("mode", mode)
                .add("group", group)
                .add("owner", owner)
                .add("checksum", checksum)
                .add("blockSize", blockSize)
                .add("replication", replication)
                .toString();
    }

    /**
     * rawStatus and its permission must be non-null because getPath() and getPermission() are
     * dereferenced. Checksum, block size and replication are stored as given, with no range check.
     */
    public static FileStatus of(org.apache.hadoop.fs.FileStatus rawStatus, String checksum, int blockSize, int replication) {
        return new FileStatus(
                rawStatus.getPath().toString(),
                rawStatus.getLen(),
                rawStatus.isDirectory(),
                rawStatus.getAccessTime(),
                rawStatus.getModificationTime(),
                rawStatus.getPermission().toOctal(),
                rawStatus.getGroup(),
                rawStatus.getOwner(),
                checksum,
                blockSize,
                replication
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, unsynchronized accumulator. Fields left unset keep Java defaults (null, 0, false),
     * and build() does not validate them, so a builder with no calls produces a null src and zero
     * length.
     */
    public static class Builder {
        private String src;
        private long length;
        private boolean isDir;
        private long accessTime;
        private long modifiedTime;
        private int mode;
        private String group;
        private String owner;
        private String checksum;
        private int blockSize;
        private int replication;

        public Builder src(String src) {
            this.src = src;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder isDir(boolean isDir) {
            this.isDir = isDir;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder accessTime(long accessTime) {
            this.accessTime = accessTime;
            return this;
        }

        public Builder modifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder checksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder replication(int replication) {
            this.replication = replication;
            return this;
        }

        /**
         * Overwrites all eleven fields from status, so any setter called before copy() is lost.
         * Call copy() first and then the setters for the fields to change; for example,
         * copy(s).length(0).build() gives s with only its length zeroed.
         */
        public Builder copy(FileStatus status) {
            this.src = status.src;
            this.length = status.length;
            this.isDir = status.isDir;
            this.accessTime = status.accessTime;
            this.modifiedTime = status.modifiedTime;
            this.mode = status.mode;
            this.group = status.group;
            this.owner = status.owner;
            this.checksum = status.checksum;
            this.blockSize = status.blockSize;
            this.replication = status.replication;

            return this;
        }

        /**
         * Can be called repeatedly. Each call creates a new FileStatus from the current field
         * values, and later setter calls do not affect statuses already built.
         */
        public FileStatus build() {
            return new FileStatus(src, length, isDir, accessTime, modifiedTime, mode, group, owner, checksum, blockSize, replication);
        }
    }
}
