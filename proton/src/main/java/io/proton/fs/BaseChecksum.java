/*
 * Builds Hadoop checksum objects from the checksum string stored in a file status, or returns null
 * when none can be produced. The create factory instantiates the class named by
 * FS_CHECKSUM_GETTER_IMPL through its (ChecksumType, String) constructor. That constructor checks
 * the type against the subclass's supportedChecksumTypes and throws a private exception, which
 * create turns into null. write and readFields serialize the type as one byte followed by the
 * checksum as a UTF string, so both must keep the same field order.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.fs.FileChecksum;

public abstract class BaseChecksum extends FileChecksum {

  public static FileChecksum create(Conf protonConf,
      RawFileStatus status, long length) {

    // Only a whole-file checksum exists, so asking for fewer bytes than the file holds gets null;
    // for example, length 100 on a 200-byte file returns null, while 200 or more continues.
    if (length < status.getLen()) {
      return null;
    }

    String scheme = status.getPath().toUri().getScheme();
    ChecksumType csType = ChecksumType.getConfiguredChecksumType(protonConf, scheme);

    if (csType == ChecksumType.NULL) {
      return null;
    }
    if ("".equals(status.checksum())) {
      return null;
    }

    try {
      Class<?> clazz = Class.forName(protonConf.get(ConfKeys.FS_CHECKSUM_GETTER_IMPL));
      return (BaseChecksum) clazz.getDeclaredConstructor(ChecksumType.class, String.class)
          .newInstance(csType, status.checksum());
    } catch (InvocationTargetException e) {
      // Reflection wraps the constructor's type-check failure in InvocationTargetException, so it
      // is unwrapped here and turned into null, while every other failure is rethrown.
      if (e.getCause() instanceof UnsupportedChecksumTypeException) {
        return null;
      }
      throw new RuntimeException(e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static class UnsupportedChecksumTypeException extends RuntimeException {

    UnsupportedChecksumTypeException(String msg) {
      super(msg);
    }
  }

  private static void verifyChecksumType(ChecksumType[] validTypes,
      ChecksumType checksumType, String className) {

    // Compares by identity, which is enough for enum constants; an empty array rejects every type.
    for (ChecksumType t : validTypes) {
      if (t == checksumType) {
        return; // ok
      }
    }
    throw new UnsupportedChecksumTypeException(className + " doesn't support checksum type " + checksumType.name());
  }

  protected ChecksumType checksumType = ChecksumType.NULL;
  protected String checksum = "";

  public BaseChecksum() {
  }

  public BaseChecksum(ChecksumType checksumType, String checksum) {
    Preconditions.checkArgument(checksum != null && !checksum.equals(""), "checksum is null or empty");
    this.checksumType = checksumType;
    this.checksum = checksum;
    // Runs inside the base constructor before any subclass constructor body, so
    // supportedChecksumTypes must not depend on subclass instance fields; HDFSChecksum returns a
    // static array.
    verifyChecksumType(supportedChecksumTypes(), checksumType, getClass().getName());
  }

  public abstract ChecksumType[] supportedChecksumTypes();

  @Override
  public void write(DataOutput out) throws IOException {
    // The type byte comes before the string, matching the order in which readFields reads them
    // back.
    out.writeByte(checksumType.value());
    out.writeUTF(checksum);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    checksumType = ChecksumType.valueOf(in.readByte());
    checksum = in.readUTF();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("checksumType", checksumType)
        .add("checksum", checksum)
        .toString();
  }
}
