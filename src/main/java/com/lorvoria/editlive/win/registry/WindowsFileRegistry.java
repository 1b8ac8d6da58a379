/*
 * Keeps string settings in an EditLiveForJava.ini properties file placed, where possible, in the
 * parent of the user's home directory and otherwise in the home directory itself. The constructor
 * settles on the file, creates it if missing and loads it once into the registry field, which all
 * later reads use. Lookups ignore the case of keys; setAttribute and getAttributeSize edit that
 * copy, and storeProperties then rewrites the whole file, using the parent-directory file only if
 * it already exists. When the file cannot be created or fails the canRead test the field is null,
 * and each accessor reports failure through loadProperties.
 */
package com.lorvoria.editlive.win.registry;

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
public class WindowsFileRegistry extends AttributeStore {
  /**
   * Cached copy of the file; empty or partly filled, not null, when opening or parsing the file
   * fails after the canRead test passes.
   */
  private Properties registry;

  public WindowsFileRegistry() {
    super();
    String userHomeDirPath = new String(System.getProperty("user.home")); // Just a designated local that doesn't change.
    String userHomeSiblingDirPath = new String(userHomeDirPath); // This is the one that gets changed.

    /* We shall now attempt to create a Properties object
       from the file specified.
    */
    Properties instance = new Properties();

    // For "C:\Documents and Settings\name" the file goes in "C:\Documents and Settings". For
    // "C:\name" the parent is a drive root, so the file stays in "C:\name", as it does for a home
    // path with no separator or one just below the root. Off Windows the local separator is used.
    int i = userHomeDirPath.lastIndexOf(File.separatorChar);
    if (i > 0 && userHomeDirPath.charAt(i - 1) != ':') {
      userHomeSiblingDirPath = new String(userHomeDirPath.substring(0, i));
    }
    File registryFile = new File(userHomeSiblingDirPath + File.separator + "EditLiveForJava.ini");

    if (!registryFile.exists()) {
      try {
        // An exception from createNewFile, for instance when the parent directory cannot be
        // written, moves the file into the home directory.
        registryFile.createNewFile();
      }
      catch (Exception e) {
        registryFile = new File(userHomeDirPath + File.separator + "EditLiveForJava.ini");
        if (!registryFile.exists()) {
          try {
            registryFile.createNewFile();
          }
          catch (Exception ae) {
            System.err.println("An error occurred while trying to create a new registry.  " + e.getMessage());
            // Only a failure to create both candidate files ends here; an existing home file is
            // simply used.
            instance = null;
          }
        }
      }
    }

    if (!registryFile.canRead()) {
      System.err.println("An error occurred while trying to read from the registry.");
      // A null instance carries through the load step below to a null registry.
      instance = null;
    }

    InputStream inFile = null;
    try {
      inFile = new BufferedInputStream(new FileInputStream(registryFile));
      instance.load(inFile);
    }
    catch (Exception e) {
      // Open or parse failures are only reported here; a non-null instance keeps whatever was
      // loaded so far.
      System.err.println("Encountered an error while loading the registry.");
      e.printStackTrace();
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

  public boolean hasAttribute(String key) throws AttributeReadException {
    boolean isPresent = false;
    try {
      Enumeration e = listAttributes();
      while (e.hasMoreElements()) {
        // Case is ignored and the scan continues past a match.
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
    // Stays empty when nothing matches, so a missing key looks like an empty value.
    String value = new String();
    try {
      Enumeration e = listAttributes();
      while (e.hasMoreElements()) {
        Object current = e.nextElement();
        if (key.equalsIgnoreCase(current.toString())) {
          // The stored spelling is used; among keys that differ only in case, the last one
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
      // setProperty keeps the exact case, so "Width" beside a stored "width" becomes a second
      // entry.
      props.setProperty(key, value);
      storeProperties(props);
    }
    catch (Exception e) {
      System.err.println("An error occurred while trying to write to the registry.");
      e.printStackTrace();
      throw new AttributeWriteException();
    }
  }

  /**
   * The location is recomputed on each call: the parent-directory file is kept only if it exists,
   * otherwise the home-directory file is used and created if missing.
   */
  private void storeProperties(Properties props)
    throws AttributeException, AttributeWriteException {
    String userHomeDirPath = new String(System.getProperty("user.home"));
    String userHomeSiblingDirPath = new String(userHomeDirPath);

    int i = userHomeDirPath.lastIndexOf(File.separatorChar);
    if (i > 0 && userHomeDirPath.charAt(i - 1) != ':') {
      userHomeSiblingDirPath = new String(userHomeDirPath.substring(0, i));
    }
    File registryFile = new File(userHomeSiblingDirPath + File.separator + "EditLiveForJava.ini");

    if (!registryFile.exists()) {
      registryFile = new File(userHomeDirPath + File.separator + "EditLiveForJava.ini");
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
      // FileOutputStream truncates the file, so it ends up holding exactly the entries in props.
      outFile = new BufferedOutputStream(new FileOutputStream(registryFile));
      props.store(outFile, "EditLive! for Java");
      outFile.close();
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
      // Removal matches the key exactly, unlike the lookups; an absent key still returns 1 once
      // the file is rewritten.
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
    // registry is null only after a failed construction; callers turn this into their own
    // exception or a 0 result.
    if (registry == null) {
      throw new AttributeException();
    }
    else {
      return registry;
    }
  }
}
