package com.lorvoria.editlive.java2.editor.parser;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.Parser;
import javax.swing.text.html.parser.TagElement;

/**
 * An HTML parser driven by a DTD. A subclass receives what is read through hooks: start tags,
 * end tags, empty tags, text, comments and errors. Tags the DTD requires but the input leaves
 * out, such as a missing body, are reported as fictional tags. While a tag hook runs, the
 * attributes of the tag are available from getCurrentAttributes until clearAttributes is
 * called.
 * <p>
 * The reading and the DTD's content rules are left to Swing's parser, which calls this class's
 * hooks through a private subclass. That subclass is kept apart because Swing's parser has its
 * own startTag and endTag methods, which the hooks of this class must not replace.
 */
public class HtmlParserBase {

  /**
   * The DTD the document is parsed against.
   */
  protected DTD dtd;

  /** The parser of the current parse */
  private TagParser parser;

  /** Counts the line separators of the current parse */
  private LineEndCounter lineEnds;

  public HtmlParserBase(DTD dtd) {
    this.dtd = dtd;
  }

  /**
   * Parses the HTML read from in, calling the hooks as the document is read.
   * @param in The HTML.
   * @exception IOException The HTML cannot be read, or a hook threw ChangedCharSetException.
   */
  public void parse(Reader in) throws IOException {
    lineEnds = new LineEndCounter(in);
    parser = new TagParser(dtd);
    parser.parse(lineEnds);
  }

  /**
   * Creates the tag element for an element of the DTD.
   * @param elem The element.
   * @param fictional True if the parser supplies the tag because the input lacks it.
   */
  protected TagElement createTagElement(Element elem, boolean fictional) {
    return new TagElement(elem, fictional);
  }

  /**
   * Called for each start tag of an element that has content.
   */
  protected void startTag(TagElement tag) {
  }

  /**
   * Called for each end tag, including the implied ones.
   */
  protected void endTag(TagElement tag) {
  }

  /**
   * Called for each tag of an element with no content, such as br, img or meta.
   * @exception ChangedCharSetException Thrown to stop the parse when the document declares
   * another character set.
   */
  protected void simpleTag(TagElement tag) throws ChangedCharSetException {
  }

  /**
   * Called for each run of text.
   */
  protected void text(char[] data) {
  }

  /**
   * Called for each comment, with the text between the comment markers.
   */
  protected void comment(char[] data) {
  }

  /**
   * Called for each error found in the document.
   * @param line The line of the input on which the error was found.
   * @param message The error.
   */
  protected void error(int line, String message) {
  }

  /**
   * Gives the attributes of the tag being reported.
   */
  protected SimpleAttributeSet getCurrentAttributes() {
    return parser.getAttributes();
  }

  /**
   * Removes the attributes of the tag being reported, so that they are not given with the next
   * tag.
   */
  protected void clearAttributes() {
    parser.flushAttributes();
  }

  /**
   * Gives the number of characters read so far, which is the position just after the item
   * being reported.
   */
  protected int getPosition() {
    return parser.getCurrentPos();
  }

  /**
   * Gives the position of the input at which the error being reported was found.
   */
  protected int getErrorPosition() {
    return parser.getCurrentPos();
  }

  /**
   * Gives the line separator used most in the input read so far: "\n", "\r\n" or "\r". With
   * none, or a tie with "\n", it is "\n".
   */
  protected String getEndOfLineString() {
    if (lineEnds != null) {
      if (lineEnds.crlfCount > lineEnds.lfCount && lineEnds.crlfCount >= lineEnds.crCount) {
        return "\r\n";
      }
      if (lineEnds.crCount > lineEnds.lfCount && lineEnds.crCount > lineEnds.crlfCount) {
        return "\r";
      }
    }
    return "\n";
  }

  /**
   * Swing's parser, passing what it reads to the hooks of the enclosing parser.
   */
  private class TagParser extends Parser {

    TagParser(DTD dtd) {
      super(dtd);
    }

    protected TagElement makeTag(Element elem, boolean fictional) {
      return HtmlParserBase.this.createTagElement(elem, fictional);
    }

    protected void handleStartTag(TagElement tag) {
      HtmlParserBase.this.startTag(tag);
    }

    protected void handleEndTag(TagElement tag) {
      HtmlParserBase.this.endTag(tag);
    }

    protected void handleEmptyTag(TagElement tag) throws ChangedCharSetException {
      HtmlParserBase.this.simpleTag(tag);
    }

    protected void handleText(char[] data) {
      HtmlParserBase.this.text(data);
    }

    protected void handleComment(char[] data) {
      HtmlParserBase.this.comment(data);
    }

    protected void handleError(int line, String message) {
      HtmlParserBase.this.error(line, message);
    }

    // Opened up for the enclosing parser.

    public SimpleAttributeSet getAttributes() {
      return super.getAttributes();
    }

    public void flushAttributes() {
      super.flushAttributes();
    }

    public int getCurrentPos() {
      return super.getCurrentPos();
    }
  }

  /**
   * Passes the input on unchanged, counting each kind of line separator in it.
   */
  private static class LineEndCounter extends FilterReader {

    int lfCount;
    int crCount;
    int crlfCount;
    private boolean afterCr;

    LineEndCounter(Reader in) {
      super(in);
    }

    public int read(char[] buffer, int offset, int length) throws IOException {
      int read = super.read(buffer, offset, length);
      for (int i = offset; i < offset + read; i++) {
        char c = buffer[i];
        if (c == '\n') {
          // A "\r" just before makes the pair one "\r\n".
          if (afterCr) {
            crCount--;
            crlfCount++;
          }
          else {
            lfCount++;
          }
        }
        else if (c == '\r') {
          crCount++;
        }
        afterCr = (c == '\r');
      }
      return read;
    }
  }

}
