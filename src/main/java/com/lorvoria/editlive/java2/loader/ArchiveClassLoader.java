package com.lorvoria.editlive.java2.loader;

/**
 * A classloader that reads class definitions through an archive reader.
 */
public class ArchiveClassLoader extends ByteClassLoader {

  /** Used to read classes from the archive */
  private ArchiveReader archiveReader;

  /**
   * Creates a new archive classloader which will try to load
   * class definitions from the given file.
   *
   * @param filepath is the path of the archive to read from
   * @param parent is the parent classloader
   */
  public ArchiveClassLoader(final String filepath, final ClassLoader parent) {
    super(parent);
    // One reader is built per loader and reused for every class this loader reads.
    this.archiveReader = new ArchiveReader(filepath);
  }

  /**
   * Reads and returns the bytes that represent the named class.
   *
   * @param className is the fully qualified name of the class
   *
   * @return the bytes read
   */
  protected byte[] readClassBytes(final String className) {
    // The class name is turned into an archive entry name by the inherited toResourceName, so that
    // method decides which entry path is read.
    final String resourceName = toResourceName(className);
    return archiveReader.read(resourceName);
  }

}
