/*
 * Stand-in for javaunix.io.UnixFile (a JNI library no registry serves): a path with POSIX
 * stat/lstat, built on the "unix:*" attributes of java.nio.file, written from the project's
 * callers.
 */
package javaunix.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class UnixFile {

  private static final LinkOption[] FOLLOW = new LinkOption[0];
  private static final LinkOption[] NOFOLLOW = new LinkOption[] { LinkOption.NOFOLLOW_LINKS };

  private final String path;

  /** A null path is allowed: the status calls then throw an IOException. */
  public UnixFile(String path) {
    this.path = path;
  }

  private Map<String, Object> attributes(LinkOption[] options) throws IOException {
    if (path == null) {
      throw new IOException("no path");
    }
    Path file = Paths.get(path);
    return Files.readAttributes(file, "unix:*", options);
  }

  /** stat(2): follows a symbolic link to its target. */
  public FileStatus getFileStatus() throws IOException {
    return new FileStatus(attributes(FOLLOW));
  }

  /** lstat(2): describes a symbolic link itself. */
  public FileStatus getLinkFileStatus() throws IOException {
    return new FileStatus(attributes(NOFOLLOW));
  }

  /** The attributes of the entry itself (lstat), or null if they cannot be read. */
  private Map<String, Object> linkAttributes() {
    try {
      return attributes(NOFOLLOW);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  public boolean isDirectory() {
    Map<String, Object> attributes = linkAttributes();
    return attributes != null && (Boolean) attributes.get("isDirectory");
  }

  public boolean isSymbolicLink() {
    Map<String, Object> attributes = linkAttributes();
    return attributes != null && (Boolean) attributes.get("isSymbolicLink");
  }

  /** True for an entry that is not a directory and has more than one name. */
  public boolean isHardLink() {
    Map<String, Object> attributes = linkAttributes();
    return attributes != null && !(Boolean) attributes.get("isDirectory")
        && (Integer) attributes.get("nlink") > 1;
  }

  /** The names in this directory, or null if it is not a readable directory. */
  public String[] list() {
    return (path == null) ? null : new File(path).list();
  }
}
