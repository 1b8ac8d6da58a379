package com.lorvoria.editlive.java2.editor.xml;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps a writer and writes characters, using &# escapes for those that the
 * given encoding cannot represent.
 */
public class EscapingWriter extends FilterWriter {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.EscapingStringWriter");
  private String encoding;

  public EscapingWriter(Writer writer, String encoding) {
    super(writer);
    this.encoding = encoding;
  }

  public void write(char[] string, int off, int len) throws IOException {
    for (int i = off; i < len + off; i++) {
      write(string[i]);
    }
  }

  public void write(char[] string) throws IOException {
    for (int i = 0; i < string.length; i++) {
      write(string[i]);
    }
  }

  public void write(int value) throws IOException {
    if (isSupported(value)) {
      super.write(value);
    } else {
      super.write(new StringBuffer().append("&#").append(Integer.toString(value)).append(";").toString());
    }
  }

  public void write(String str, int off, int len) throws IOException {
    for (int i = off; i < len + off; i++) {
      write(str.charAt(i));
    }
  }

  public void write(String str) throws IOException {
    for (int i = 0; i < str.length(); i++) {
      write(str.charAt(i));
    }
  }

  private boolean isSupported(int value) {
    if ((char)160 == value) {
      return false;
    }
    try {
      byte[] utf8Bytes = String.valueOf((char)value).getBytes(encoding);

      return (new String(utf8Bytes, encoding).charAt(0) == value);
    } catch (Exception e) {
      LOG.error("Failed to determine if character is supported.  Assuming unsupported.", e);
      return false;
    }
  }
}
