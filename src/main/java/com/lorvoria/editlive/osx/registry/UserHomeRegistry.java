/*
 * Keeps string settings in an EditLiveForJava.ini properties file, placed in a Shared folder
 * beside the user's home directory when that folder is writable and in the home directory itself
 * otherwise. The constructor picks the file, creates it if missing and loads it once into the
 * registry field, which every later read uses. Lookups ignore the case of keys, while setAttribute
 * and getAttributeSize edit the cached copy and then storeProperties rewrites the whole file,
 * choosing its place again by the same rule. If construction fails the field is null and each
 * accessor reports failure through loadProperties.
 */
package com.lorvoria.editlive.osx.registry;

import com.lorvoria.editlive.java2.a.AttributeException;
import com.lorvoria.editlive.java2.a.AttributeReadException;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.java2.a.AttributeWriteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/** Behaves just like a Properties object, but saves to disk.
 */
public class UserHomeRegistry extends AttributeStore {
  /**
   * Cached copy of the file, edited in place by the write methods; null when the file could not be
   * placed, created, read or parsed.
   */
  private Properties registry;

  public UserHomeRegistry() {
    super();
    try {
      String userHomeDirPath = new String(System.getProperty("user.home")); // Just a designated local that doesn't change.
      String userHomeSiblingDirPath = new String(userHomeDirPath); // This is the one that gets changed.

      /* We shall now attempt to create a Properties object
         from the file specified.
      */
      Properties instance = new Properties();

      // Lop off the last directory.
      int i = userHomeDirPath.lastIndexOf('/');
      // For "/Users/name" this gives "/Users", so the shared file is
      // "/Users/Shared/EditLiveForJava.ini". A home path with no '/' gives i = -1, and substring
      // is skipped: its parent is the current directory.
      String fileName = new String(i < 0 ? "." : userHomeDirPath.substring(0, i));
      // Make the file handle.
      File registryFile = null;

      // Assume there is a Shared folder to share.
      registryFile = new File(fileName + "/Shared" + "/EditLiveForJava.ini");
      // Only the directory's writability is tested; the ini file itself is checked by the canRead
      // test below.
      File sharedFile = new File(fileName + "/Shared");

      // Test for failure.
      if (!sharedFile.canWrite()) {
        registryFile = null;

        // OK, give up and store in the user's home.
        userHomeSiblingDirPath = userHomeDirPath;
        File regFile = new File(userHomeSiblingDirPath);
        // The home directory must be writable too, or construction ends with a null registry.
        if (regFile.canWrite()) {
          registryFile = new File(userHomeSiblingDirPath + "/EditLiveForJava.ini");
        }
        else {
          System.err.println("An error occurred while trying to create a new registry.");
          throw new AttributeException();
        }
      }
      // If the local one made it.
      else {
        userHomeSiblingDirPath = fileName;
      }

      // Attempt to create the file if it doesn't exist.
      if (!registryFile.exists()) {
        try {
          // An I/O failure here, such as a missing parent directory, turns into AttributeException
          // and a null registry.
          registryFile.createNewFile();
        }
        catch (Exception e) {
          System.err.println("An error occurred while trying to create a new registry.");
          e.printStackTrace();
          throw new AttributeException();
        }
      }

      if (!registryFile.canRead()) {
        System.err.println("An error occurred while trying to read from the registry.");
        throw new AttributeException();
      }

      InputStream inFile = null;
      try {
        inFile = new BufferedInputStream(new FileInputStream(registryFile));
        // Any load failure, including a malformed escape in the file, discards the whole registry
        // rather than keeping the entries read so far.
        instance.load(inFile);
      }
      catch (Exception e) {
        throw new AttributeReadException();
      }
      finally {
        if (inFile != null) {
          try {
            inFile.close();
          }
          catch (Exception ce) {
          }
        }
      }

      registry = instance;
    }
    catch (AttributeException ate) {
      registry = null;
    }
    catch (AttributeReadException are) {
      registry = null;
    }
  }

  public boolean hasAttribute(String key) throws AttributeReadException {
    boolean isPresent = false;
    try {
      Enumeration e = listAttributes();
      while (e.hasMoreElements()) {
        // The scan ignores case and keeps going after a match, so "Width" finds a stored "width".
        if (key.equalsIgnoreCase(e.nextElement().toString())) {
          isPresent = true;
        }
      }
    }
    catch (Exception e) {
      System.err.println("An error occurred while trying to read from the registry.");
      e.printStackTrace();
      throw new AttributeReadException();
    }
    return isPresent;
  }

  public String getAttribute(String key) throws AttributeReadException {
    // Returned when nothing matches, so a missing key and an empty value look alike to callers.
    String value = new String();
    try {
      Enumeration e = listAttributes();
      while (e.hasMoreElements()) {
        Object current = e.nextElement();
        if (key.equalsIgnoreCase(current.toString())) {
          // The lookup uses the stored spelling; if several keys differ only in case, the last one
          // enumerated wins.
          value = loadProperties().getProperty(current.toString(), new String());
        }
      }
    }
    catch (Exception e) {
      System.err.println("An error occurred while trying to read from the registry.");
      e.printStackTrace();
      throw new AttributeReadException();
    }
    return value;
  }

  public void setAttribute(String key, String value) throws AttributeWriteException {
    try {
      Properties props = loadProperties();
      // setProperty keeps the exact case, so setting "Width" beside a stored "width" adds a second
      // entry.
      props.setProperty(key, value);
      // The cache has already changed here; if the write fails, the change remains in memory and
      // only the exception reports it.
      storeProperties(props);
    }
    catch (Exception e) {
      System.err.println("An error occurred while trying to write to the registry.");
      e.printStackTrace();
      throw new AttributeWriteException();
    }
  }

  /**
   * The location is worked out again on each call rather than kept from the constructor, and the
   * file's whole contents are replaced by props.
   */
  private void storeProperties(Properties props)
    throws AttributeException, AttributeWriteException {
    String userHomeDirPath = new String(System.getProperty("user.home"));
    String userHomeSiblingDirPath = new String(userHomeDirPath);

    int i = userHomeDirPath.lastIndexOf('/');
    String fileName = new String(i < 0 ? "." : userHomeDirPath.substring(0, i));
    File registryFile = null;

    registryFile = new File(fileName + "/Shared" + "/EditLiveForJava.ini");
    File sharedFile = new File(fileName + "/Shared");

    if (!sharedFile.canWrite()) {
      registryFile = null;

      // OK, give up and store in the user's home.
      userHomeSiblingDirPath = userHomeDirPath;
      File regFile = new File(userHomeSiblingDirPath);
      if (regFile.canWrite()) {
        registryFile = new File(userHomeSiblingDirPath + "/EditLiveForJava.ini");
      }
      else {
        System.err.println("An error occurred while trying to create a new registry.");
        throw new AttributeException();
      }
    }
    // If the local one made it.
    else {
      userHomeSiblingDirPath = fileName;
    }

    if (!registryFile.exists()) {
      try {
        registryFile.createNewFile();
      }
      catch (Exception e) {
        System.err.println("An error occurred while trying to create a new registry.");
        e.printStackTrace();
        throw new AttributeException();
      }
    }

    BufferedOutputStream outFile = null;
    try {
      // FileOutputStream truncates the file, so afterwards it holds exactly the entries in props.
      outFile = new BufferedOutputStream(new FileOutputStream(registryFile));
      props.store(outFile, "EditLive! for Java");
    }
    catch (Exception e) {
      throw new AttributeWriteException();
    }
    finally {
      if (outFile != null) {
        try {
          outFile.close();
        }
        catch (Exception ce) {
        }
      }
    }
  }

  // Removes the entry; returns 1 on success and 0 on failure.
  public int getAttributeSize(String key) {
    try {
      Properties props = loadProperties();
      // Removal matches the key exactly, unlike the case-blind lookups; an absent key still
      // returns 1 after the file is rewritten.
      props.remove(key);
      storeProperties(props);
    }
    catch (Exception e) {
      System.err.println("An error occurred while trying to remove an entry from the registry.");
      return 0;
    }
    return 1;
  }

  public Enumeration listAttributes() throws AttributeReadException {
    Properties props = new Properties();
    try {
      props = loadProperties();
    }
    catch (Exception e) {
      throw new AttributeReadException();
    }
    return props.propertyNames();
  }

  private Properties loadProperties() throws AttributeException, AttributeReadException {
    // A null registry means construction failed; callers wrap this AttributeException in their own
    // exception or a 0 result.
    if (registry == null) {
      throw new AttributeException();
    }
    else {
      return registry;
    }
  }
}
