/*
 * Stand-in for javaunix.io.FileStatus (a JNI library no registry serves): the result of a POSIX
 * stat/lstat call, filled from the "unix:*" attributes of java.nio.file, written from the
 * project's callers.
 */
package javaunix.io;

import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FileStatus {

  /** The inode number (truncated to an int, as the callers keep it). */
  public int st_ino;

  private final int size, uid, gid, mode, ctime, mtime, atime;

  FileStatus(Map<String, Object> attributes) {
    st_ino = (int) ((Long) attributes.get("ino")).longValue();
    size = (int) ((Long) attributes.get("size")).longValue();
    uid = (Integer) attributes.get("uid");
    gid = (Integer) attributes.get("gid");
    mode = (Integer) attributes.get("mode");
    ctime = seconds(attributes.get("ctime"));
    mtime = seconds(attributes.get("lastModifiedTime"));
    atime = seconds(attributes.get("lastAccessTime"));
  }

  private static int seconds(Object time) {
    return (int) ((FileTime) time).to(TimeUnit.SECONDS);
  }

  public int getSize() {
    return size;
  }

  public int getUid() {
    return uid;
  }

  public int getGid() {
    return gid;
  }

  /** File type and permission bits, as st_mode. */
  public int getMode() {
    return mode;
  }

  public int getLastChangeTime() {
    return ctime;
  }

  public int getLastModifiedTime() {
    return mtime;
  }

  public int getLastAccessTime() {
    return atime;
  }
}
