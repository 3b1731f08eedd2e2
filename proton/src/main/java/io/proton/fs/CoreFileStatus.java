/*
 * A Hadoop FileStatus that also carries a checksum string, fixed in the constructor and read back
 * through checksum(); every other field goes to the Hadoop superclass constructor.
 */
package io.proton.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class CoreFileStatus extends FileStatus {
  private final String checksum;

  public CoreFileStatus(long length, boolean isDir, int blockReplication,
      long blockSize, long modificationTime, long accessTime,
      FsPermission permission, String owner, String group,
      Path path, String checksum) {
    super(length, isDir, blockReplication, blockSize, modificationTime,
        accessTime, permission, owner, group, path);
    setOwner(owner);
    setGroup(group);
    this.checksum = checksum;
  }

  public String checksum() {
    return checksum;
  }
}
