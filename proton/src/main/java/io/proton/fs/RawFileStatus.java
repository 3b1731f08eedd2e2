/*
 * FileStatus that also carries a checksum string, uses one owner name as both owner and group, and
 * fixes replication at 1. The short constructor makes a zero-length directory stamped with the
 * current time.
 */
package io.proton.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class RawFileStatus extends FileStatus {

    private final String checksum;

    public RawFileStatus(Path path, String owner) {
        this(0L, true, 1L, System.currentTimeMillis(), path, owner, "");
    }


    public RawFileStatus(long length, boolean isdir, long blocksize, long modification_time, Path path, String owner,String checksum) {
        super(length, isdir, 1, blocksize, modification_time, path);
        setOwner(owner);
        setGroup(owner);
        this.checksum = checksum;
    }

    public String checksum() {
        return checksum;
    }
}
