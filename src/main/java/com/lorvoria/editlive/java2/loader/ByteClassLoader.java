package com.lorvoria.editlive.java2.loader;

/**
 * A classloader that defines classes from the bytes a subclass reads for them.
 */
public abstract class ByteClassLoader extends ClassLoader {

  /**
   * Creates a new classloader that asks the given parent first.
   *
   * @param parent is the parent classloader
   */
  public ByteClassLoader(final ClassLoader parent) {
    super(parent);
  }

  /**
   * Reads and returns the bytes that represent the named class.
   *
   * @param className is the fully qualified name of the class
   *
   * @return the bytes read, or null if the class is not found
   */
  protected abstract byte[] readClassBytes(final String className);

  /**
   * Defines the named class from the bytes readClassBytes returns.
   */
  protected Class findClass(final String className) throws ClassNotFoundException {
    final byte[] bytes = readClassBytes(className);
    if (bytes == null) {
      throw new ClassNotFoundException(className);
    }
    return defineClass(className, bytes, 0, bytes.length);
  }

  /**
   * Turns a class name into the name of the resource that holds it, for example
   * a.b.C into a/b/C.class.
   *
   * @param className is the fully qualified name of the class
   *
   * @return the resource name
   */
  protected String toResourceName(final String className) {
    return className.replace('.', '/') + ".class";
  }

}
