/*
 * Wraps a writer and sends every character, from each overload, through write(int) one char at a
 * time. write(int) pairs surrogates into code points using pendingHigh. Each code point is then
 * written as is or, when the encoding cannot round-trip it, as a decimal reference such as
 * &#9786;.
 */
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
  /**
   * High surrogate awaiting its low half; 0 means none, and it stays held until the next write
   * call.
   */
  private char pendingHigh;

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
    char high = pendingHigh;
    pendingHigh = 0;
    // Example: 0xD83D then 0xDE00 gives code point 128512; a high surrogate followed by anything
    // else is written alone first.
    if (high != 0 && Character.isLowSurrogate((char)value)) {
      value = Character.toCodePoint(high, (char)value);
    } else if (high != 0) {
      writeCodePoint(high);
    }
    if (value <= 0xFFFF && Character.isHighSurrogate((char)value)) {
      pendingHigh = (char)value;
    } else {
      writeCodePoint(value);
    }
  }

  private void writeCodePoint(int value) throws IOException {
    if (isSupported(value)) {
      if (Character.isSupplementaryCodePoint(value)) {
        super.write(Character.toChars(value), 0, 2);
      } else {
        super.write(value);
      }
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
    // Code point 160 is always escaped, as &#160;.
    if ((char)160 == value) {
      return false;
    }
    try {
      String text = Character.isSupplementaryCodePoint(value) ? new String(Character.toChars(value)) : String.valueOf((char)value);
      // Round-trip test: in ISO-8859-1, 233 survives and is written raw, while 9786 comes back as
      // a replacement character and is escaped. An encoding that throws makes every character
      // unsupported.
      byte[] utf8Bytes = text.getBytes(encoding);

      return (new String(utf8Bytes, encoding).codePointAt(0) == value);
    } catch (Exception e) {
      LOG.error("Failed to determine if character is supported.  Assuming unsupported.", e);
      return false;
    }
  }
}
