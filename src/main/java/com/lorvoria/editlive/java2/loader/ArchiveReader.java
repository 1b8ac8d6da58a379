package com.lorvoria.editlive.java2.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads entries from a zip or jar archive.
 */
public class ArchiveReader {

  private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.loader.ArchiveReader");

  /** The path of the archive */
  private String filepath;

  /**
   * Creates a reader for the archive at the given path. The archive is opened
   * for each read and closed again afterwards.
   *
   * @param filepath is the path of the archive to read from
   */
  public ArchiveReader(final String filepath) {
    this.filepath = filepath;
  }

  /**
   * Reads and returns the bytes of the named entry.
   *
   * @param entryName is the name of the entry, for example a/b/C.class
   *
   * @return the bytes read, or null if the entry is missing or cannot be read
   */
  public byte[] read(final String entryName) {
    ZipFile archive = null;
    try {
      archive = new ZipFile(filepath);
      final ZipEntry entry = archive.getEntry(entryName);
      if (entry == null) {
        return null;
      }
      final InputStream in = archive.getInputStream(entry);
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toByteArray();
    }
    catch (IOException e) {
      log.debug("Failed to read " + entryName + " from " + filepath, e);
      return null;
    }
    finally {
      if (archive != null) {
        try {
          archive.close();
        }
        catch (IOException e) {
          log.debug("Failed to close " + filepath, e);
        }
      }
    }
  }

}
