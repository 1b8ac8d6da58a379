/*
 * Checks that ArchiveClassLoader defines a class from a jar file. The test copies the compiled
 * Greeter class into a temporary jar, loads it through a loader with no application parent, and
 * runs it through Callable, an interface both loaders get from the bootstrap loader.
 */
package com.lorvoria.editlive.java2.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ArchiveClassLoaderTest {

  /**
   * Public and static so the copy loaded from the jar can be built through its public no-argument
   * constructor.
   */
  public static class Greeter implements Callable {
    public Object call() {
      return "hello";
    }
  }

  @Test
  public void loadsAndRunsAClassFromAJar() throws Exception {
    String entry = Greeter.class.getName().replace('.', '/') + ".class";
    File jar = File.createTempFile("archive", ".jar");
    jar.deleteOnExit();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry(entry));
    InputStream in = getClass().getClassLoader().getResourceAsStream(entry);
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    in.close();
    out.close();

    // No parent but the bootstrap loader, so the class can only come from the jar.
    ArchiveClassLoader loader = new ArchiveClassLoader(jar.getPath(), null);
    Class c = loader.loadClass(Greeter.class.getName());
    assertSame(loader, c.getClassLoader());
    assertEquals("hello", ((Callable) c.getConstructor(new Class[0]).newInstance(new Object[0])).call());
  }
}
