package com.lorvoria.editlive.java2.editor.html;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorTag;
import com.lorvoria.editlive.java2.editor.css.CustomTagParser;
import com.lorvoria.editlive.java2.xmlconfig.XMLConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.a.ao;
import org.w3c.a.n;
import org.w3c.a.r;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the html filtering capabilities in the editor.
 * The html is reformatted using the {@link org.w3c.a.n} class, configured from the editor settings.
 */
public class HtmlFilter {

  /**
   * This logs under a filter category name rather than this class's name, so logging settings must
   * use that name.
   */
  public static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.filter.Filter");

  /**
   * A null charset means the platform default is used for both encoding and decoding.
   */
  private String charset = null;

  private n htmlWriter;

  private static int counter = 0;

  private String beforeHtml = "", afterHtmlOpen = "", beforeBody = "",
      afterBody = "", trailer = "", title = "";

  private EditorCommandHandler handler;

  private static Map cache = new Hashtable();

  private CustomTagParser contentFilter;

  public HtmlFilter(EditorCommandHandler handler) {
    this.handler = handler;
    contentFilter = new CustomTagParser(handler);
  }

  /**
   * Ids start at 0 and are shared by every instance. The lock keeps two callers from getting the
   * same value.
   */
  public static synchronized int nextId() {
    int ret = counter;
    counter++;
    return ret;
  }

  public boolean loadContent(String content) {
    // A charset named in the content wins over the document source's. False means neither gave
    // one.
    handler.setEncoding(findCharset(content, handler.getDocumentSource().getCharset()));
    charset = handler.getEncoding();
    return charset != null;
  }

  /**
   * Searches for content-type meta tag in a HTML document.  If it is not there
   * returns default charset.
   */
  public static String findCharset(String content, String defalt) {
    String lc = content.toLowerCase();
    int idx = lc.indexOf("<meta");
    // The loop stops at the first "<meta" with no '>' after it. With no match, the default is
    // returned as given, which may be null.
    while (idx >= 0 && lc.indexOf(">", idx) >= 0) {
      if (content.toLowerCase().indexOf("http-equiv", idx) > 0
          && content.toLowerCase().indexOf("content-type", idx) > 0) {
        // Positions found in the lower-case copy are used on the original, so lower-casing must
        // leave the length unchanged.
        int start = content.toLowerCase().indexOf("charset=", idx);
        if (start > 0) {
          int end = content.indexOf("\"", start);
          if (end > 0) {
            // Example: <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"> yields
            // "UTF-8". The value runs from after "charset=" to the next double quote and keeps its
            // original case.
            return content.substring(start + "charset=".length(), end).trim();
          }
        }

      }
      idx = lc.indexOf("<meta", idx + 1);
    }

    return defalt;
  }

  /**
   * Check if given encoding is supported by Java.
   *
   * @param encoding encoding to be tested
   * @return true if this encoding is supported by Java.
   */
  public static boolean isEncodingSupported(String encoding) {
    LOG.trace("enter checkCharset(String encoding)");
    try {

      // A null encoding skips the test and reports true.
      if (encoding != null) {
        "test".getBytes(encoding);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Encoding \"" + encoding + "\" supported.");
      }
      return true;

    } catch (UnsupportedEncodingException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Encoding \"" + encoding + "\" not supported.");
      }
      return false;
    }
  }

  private void configureWriter() {
    htmlWriter.m(false);
    htmlWriter.k(true);
    htmlWriter.do__3(true);

    if (handler.getDocumentSource().getValue("htmlFilter.encloseText").equalsIgnoreCase("false")) {
      htmlWriter.do__3(false);
      htmlWriter.k(false);
    }

    if (handler.getDocumentSource().getValue("htmlFilter.allowUnknownTags").equalsIgnoreCase("false")) {
      htmlWriter.char_(false);
    }

    if (handler.getDocumentSource().getValue("htmlFilter.useFileNetScripting").equalsIgnoreCase("true")) {
      htmlWriter.g(true);
    } else {
      htmlWriter.g(false);
    }

    if (handler.getDocumentSource().getValue("htmlFilter.useVipTags").equalsIgnoreCase("true")) {
      htmlWriter.z(true);
    } else {
      htmlWriter.z(false);
    }

    setTagLists();
    htmlWriter.p(handler.isOffline());

    // immutable settings
    htmlWriter.v(false);
    htmlWriter.do__2(0);
    htmlWriter.if__5(null);
    htmlWriter.h(true);
    htmlWriter.a(true);
    htmlWriter.b(false);
    htmlWriter.t(true);
    htmlWriter.u(true);
    htmlWriter.a(4);
    htmlWriter.if_(2);
    htmlWriter.for__2(false);
    htmlWriter.f(false);
    htmlWriter.o(false);
    htmlWriter.y(false);
    htmlWriter.if__3(false);
    htmlWriter.goto_(false);
    htmlWriter.null_(false);
    htmlWriter.case_(false);
    htmlWriter.w(true);
    htmlWriter.else_(false);
    htmlWriter.byte__2(false);
    htmlWriter.void_(false);
    htmlWriter.x(false);
    htmlWriter.new__2(false);
    htmlWriter.c(false);
    htmlWriter.j(false);
    htmlWriter.l(false);
    htmlWriter.q(false);
    htmlWriter.try__2(true);
    htmlWriter.e(false);
    // This follows the m(false) at the top of the method.
    htmlWriter.m(true);
    htmlWriter.int_(false);
    if (charset != null) {
      // The charset is passed on only when known; null leaves the writer as it is.
      htmlWriter.try_(charset);
    }
    htmlWriter.i(false);

    htmlWriter.a(handler.getDocumentSource().getNode("document.html.head"));
    htmlWriter.if__4(handler.getDocumentSource().getNode("document.html.body"));
  }

  private void configureFromSettings(XMLConfig config) {
    // configureWriter runs first so the settings below override its values. setTagLists also runs
    // inside configureWriter, so the lists are built twice.
    configureWriter(); // initialise all the defaults
    setTagLists();
    htmlWriter.v(true);
    htmlWriter.m(false);
    if (config.getValue("htmlFilter.encloseText").equalsIgnoreCase("false")) {
      htmlWriter.do__3(false);
      htmlWriter.k(false);
    }
    if (handler.getDocumentSource().getValue("htmlFilter.allowUnknownTags").equalsIgnoreCase("false")) {
      htmlWriter.char_(false);
    }
    String wrapLength = config.getValue("htmlFilter.wrapLength");
    if (!wrapLength.equalsIgnoreCase("")) {
      // An empty wrapLength keeps the 0 set by configureWriter. Any other value must parse as an
      // int, or new Integer throws NumberFormatException. Example: "80" gives 80.
      htmlWriter.do__2(new Integer(wrapLength).intValue());
    }
    if (config.getValue("htmlFilter.logicalEmphasis").equalsIgnoreCase("true")) {
      htmlWriter.null_(true);
    }
    if (config.getValue("htmlFilter.uppercaseTags").equalsIgnoreCase("true")) {
      htmlWriter.j(true);
    }
    if (config.getValue("htmlFilter.uppercaseAttributes").equalsIgnoreCase("true")) {
      htmlWriter.l(true);
    }
    if (config.getValue("htmlFilter.removeFontTags").equalsIgnoreCase("true")) {
      htmlWriter.case_(true);
    }
    if (config.getValue("htmlFilter.quoteMarks").equalsIgnoreCase("true")) {
      htmlWriter.long_(true);
    }
    if (config.getValue("htmlFilter.outputXML").equalsIgnoreCase("true")) {
      htmlWriter.c(true);
      htmlWriter.m(true);
    }
    if (config.getValue("htmlFilter.outputXHTML").equalsIgnoreCase("true")) {
      htmlWriter.new__2(true);
    }
    if (config.getValue("htmlFilter.indentContent").equalsIgnoreCase("true")) {
      htmlWriter.byte__2(true);
    }
    if (config.getValue("htmlFilter.useFileNetScripting").equalsIgnoreCase("true")) {
      htmlWriter.g(true);
    } else {
      htmlWriter.g(false);
    }
    if (config.getValue("htmlFilter.useVipTags").equalsIgnoreCase("true")) {
      htmlWriter.z(true);
    } else {
      htmlWriter.z(false);
    }
    if (charset != null) {
      htmlWriter.try_(charset);
    }
    htmlWriter.new_(handler.getLanguageCode());
    htmlWriter.int__2(config.getText("document.html.head.title"));
    htmlWriter.i(true);

    htmlWriter.if__5(handler.getProductName());

  }

  /**
   * Builds the string lists of tags that this editor supports and passes
   * them to the html writer.
   */
  private void setTagLists() {
    // Tags go into space-separated lower-case lists by flag: 0 block, 1 inline, 3 empty, any other
    // flag special. Example: P with flag 0 and B with flag 1 give block "p " and inline "b ",
    // keeping the trailing space. Order within a list follows the map's iteration order.
    htmlWriter.a(contentFilter);
    Map tools = handler.getEditorTools();
    StringBuffer inline = new StringBuffer();
    StringBuffer block = new StringBuffer();
    StringBuffer special = new StringBuffer();
    StringBuffer empty = new StringBuffer();
    for (Iterator it = tools.keySet().iterator(); it.hasNext();) {
      EditorTag tag = (EditorTag) tools.get(it.next());
      StringBuffer buff;
      switch (tag.getFlag()) {
        case 0:
          buff = block;
          break;
        case 1:
          buff = inline;
          break;
        case 3:
          buff = empty;
          break;
        default:
          buff = special;
          break;
      }

      buff.append(tag.getTagName().toLowerCase());
      buff.append(" ");
    }
    htmlWriter.do_(inline.toString());
    htmlWriter.byte_(block.toString());
    htmlWriter.for_(special.toString());
    htmlWriter.a(empty.toString());
  }

  public String extractStyle(String fullContent) {
    String style = "";
    // Example: "<p><style>a{}</style>x" yields "<style>a{}</style>". Without both tags the result
    // is "".
    int start = fullContent.toLowerCase().indexOf("<style");
    if (start >= 0 && fullContent.toLowerCase().indexOf("</style", start) >= 0) {
      style = fullContent.substring(start, fullContent.indexOf(">", fullContent.toLowerCase().indexOf("</style", start))+1);
    }
    return style;
  }

  public String extractStyleContent(String style) {
    // Text without "<style" is returned unchanged, so setStyle takes either bare CSS or a whole
    // page. Example: "<style><!-- p{} --></style>" yields " p{} ". The end is the last "-->", else
    // the last "</style", else the end of the string.
    String lc = style.toLowerCase();
    int start = lc.indexOf("<style");
    if (start >= 0) {
      start = lc.indexOf(">", start);
      if (start >= 0) {
        start ++;
        int start2 = lc.indexOf("<!--", start);
        if (start2 >= 0) {
          start = start2 + "<!--".length();
        }
        int end = lc.lastIndexOf("-->");
        if (end < 0) {
          end = lc.lastIndexOf("</style");
          if (end < 0) {
            end = style.length();
          }
        }
        style = style.substring(start, end);
      }
    }
    return style;
  }

  /**
   * Call this to set a style tag content in the filters list of style markup.
   * @param style either just the content of a style tag, or the entire html with the style tag.
   */
  public void setStyle(String style) {
    style = extractStyleContent(style);
    contentFilter.parse(style);
  }

  /**
   * Strips the fragment markers and reformats the fragment.
   * @param fragment the html fragment
   * @return the html that is reformatted
   */
  public String reformatFragment(String fragment) {
    // Strip the marker comments round the fragment
    String startFragMarkup = "<!--startfragment-->";
    String endFragMarkup = "<!--endfragment-->";
    // Each row holds a marker's position and length, in order of appearance. The array starts at
    // 100 rows and doubles when full. Example: "a<!--StartFragment-->b<!--EndFragment-->c" reduces
    // to "abc", since markers match in any case.
    int[][] markerLocations = new int[100][2];
    String lc = fragment.toLowerCase();
    int found = 0;

    int idStart = 0, start = lc.indexOf(startFragMarkup, idStart), end = lc.indexOf(endFragMarkup, idStart);
    // collect the indexes and the marupText in the markerLocations array
    while (start >= 0 || end >= 0) {
      int thisPos = -1;
      if (start >= 0 && end >= 0) {
        thisPos = Math.min(start, end);
      } else if (start >= 0) {
        thisPos = start;
      } else {
        thisPos = end;
      }

      // make the array bigger if necesssary
      if (found == markerLocations.length) {
        int newSize = markerLocations.length * 2;
        int[][] tmp = new int[newSize][2];
        System.arraycopy(markerLocations, 0, tmp, 0, markerLocations.length);
        markerLocations = tmp;
      }

      markerLocations[found][0] = thisPos;
      if (thisPos == start) {
        markerLocations[found][1] = startFragMarkup.length();
      } else {
        markerLocations[found][1] = endFragMarkup.length();
      }
      found++;

      idStart = thisPos + 1;
      start = lc.indexOf(startFragMarkup, idStart);
      end = lc.indexOf(endFragMarkup, idStart);
    }

    idStart = 0;
    // now copy the bits we want  to keep
    StringBuffer actual = new StringBuffer(lc.length());
    for (int i=0; i<found; i++) {
      actual.append(fragment.substring(idStart, markerLocations[i][0]));
      idStart = markerLocations[i][0] + markerLocations[i][1];
    }
    actual.append(fragment.substring(idStart));
    fragment = actual.toString();

    htmlWriter = new n();
    htmlWriter.a(new PrintWriter(new ByteArrayOutputStream()));

    htmlWriter.try__2(true);
    configureWriter();
    return writeDocument(fragment, htmlWriter);
  }

  /**
   * Wraps the html in html, head and body tags and reformats it.
   * @param html the html text to reformat
   * @return html that has been reformated
   */
  public String reformatHtml(String html) {
    // put the html into an html and body tag
    htmlWriter = new n();
    // Each reformat builds a new writer before configuring it, so options set for an earlier call
    // stay on the old object.
    configureWriter();
    html = "<html><head></head><body>" + html + "</body></html>";
    return writeDocument(html, htmlWriter);
  }

  /**
   * Reformats Part or all of the document
   * @param document
   * @return the formatted document
   */
  public String reformatDocument(String document) {
    // Any exception is logged, and the input is returned unchanged.
    try {
      htmlWriter = new n();
      final XMLConfig settings = handler.getDocumentSource();

      configureFromSettings(settings);

      document = writeDocument(document, htmlWriter);
    } catch (Exception e) {
      LOG.error("Failed to reformat HTML.", e);
    }

    return document;
  }

  /**
   * Builds the full document from the pane's text with the given base URL and style,
   * then reformats it with the given settings.
   * @return the reformatted html
   */
  public String reformatPane(JTextPane doc, HTMLDocument hdoc, String baseURL,
      String style, String stylesheet, XMLConfig settings) {
    StringBuffer content = new StringBuffer();
    String text = doc.getText();

    // The head is found with a case-sensitive "</head>". When it is absent, "<head>" is opened
    // after the "<html ...>" tag, or, with no html tag either, "<html><head>" is put in front of
    // the whole text.
    int idx = text.indexOf("</head>");
    if (idx < 0) {
      idx = text.indexOf("<html");
      if (idx < 0) {
        content.append("<html><head>");
        idx = 0;
      } else {
        idx = text.indexOf(">", idx) + 1;
        content.append(text.substring(0, idx));
        content.append("<head>");
      }
    } else {
      content.append(text.substring(0, idx));
    }
    if (!baseURL.equalsIgnoreCase("")) {
      content.append("<base href=");
      content.append(baseURL);
      content.append(">");
    }
    if (style != null) {
      if (style != null && !style.equals("")) {
        content.append("<style>");
        LOG.debug(settings.getValue("htmlFilter.commentStyles"));
        // Styles are wrapped in an HTML comment unless htmlFilter.commentStyles is "false" in any
        // case. A missing or other value keeps the wrapping.
        boolean convertStyles = !"false".equalsIgnoreCase(settings.getValue("htmlFilter.commentStyles"));
        if (convertStyles) {
          content.append("<!--");
        }
        content.append("\n");
        content.append(style.trim());
        content.append("\n");
        if (convertStyles) {
          content.append("-->");
        }
        content.append("</style>");
      }
    }

    content.append(text.substring(idx, text.length()));
    // remove trailing empty paragraphs
    text = content.toString();
    int start = text.indexOf(">", text.lastIndexOf("<p")) + 1,
        end = text.lastIndexOf("</p");
    while (start >= 0 && end >= 0 &&
           (text.substring(start, end).equalsIgnoreCase("&nbsp;") || text.substring(start, end).trim().equalsIgnoreCase("&#160;"))) {
      text = text.substring(0, text.lastIndexOf("<p")) + text.substring(text.indexOf(">", end) + 1);
      start = text.indexOf(">", text.lastIndexOf("<p")) + 1;
      end = text.lastIndexOf("</p");
    }

    htmlWriter = new n();
    configureFromSettings(settings);
    boolean keepBody = htmlWriter.a();
    String bodyTag = "";
    if (keepBody) {
      htmlWriter.case_(false);
    }
    htmlWriter.try__2(true);
    htmlWriter.a(new PrintWriter(new ByteArrayOutputStream()));

    text = writeDocument(text, htmlWriter);
    // restore the body tag if necessary
    if (keepBody) {
      // remove the body tag and save it
      start = text.indexOf("<body");
      if (start >= 0) {
        end = text.indexOf(">", start) + 1;
        if (end >= 0) {
          bodyTag = text.substring(start, end);
          text = text.substring(0, start) + "<body>" + text.substring(end);
        }
      }
      htmlWriter.case_(true);
      if (!bodyTag.equals("")) {
        start = text.indexOf("<body");
        if (start >= 0) {
          end = text.indexOf(">", start) + 1;
          if (end >= 0) {
            text = text.substring(0, start) + bodyTag + text.substring(end);
          }
        }
      }
    }
    // A second pass runs with keepEmpties false. It also puts back the pieces kept by the latest
    // splitDocument.
    text = reformatWithSettings(text, settings, false);
    return text;
  }

  /**
   * This will look for base in the document, will be used to determine if a base tag exists
   * @param document
   * @return whether or not it has base in it.
   */
  public boolean hasBaseTag(String document) {
    return document.toLowerCase().indexOf("<base") >= 0;
  }

  /**
   * Common method to write the document
   * @param document
   * @param htmlw
   * @return the written document
   */
  public String writeDocument(String document, n htmlw) {
    htmlw.try__2(true);
    htmlw.a(new PrintWriter(new ByteArrayOutputStream()));
    ByteArrayInputStream bis;
      try {
      // String.getBytes(null) throws NullPointerException, so a null charset falls back to the
      // platform default. Decoding below makes the same choice, so bytes go in and come out under
      // one encoding.
      bis = new ByteArrayInputStream(document.getBytes(charset));
      } catch (UnsupportedEncodingException ex) {
      LOG.error("Encoding " + ex.getMessage() +
                          " not supported.  Using default.");
      bis = new ByteArrayInputStream(document.getBytes());
      } catch (NullPointerException npe) {
        bis = new ByteArrayInputStream(document.getBytes());
      }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(document.length());
    htmlw.if__6(bis, bos, handler.getSettings());
    if (charset != null) {
      try {
        document = bos.toString(charset);
      } catch (UnsupportedEncodingException ex1) {
        LOG.error("Unsupported encoding: " + ex1.getMessage() + " using default.");
        document = bos.toString();
      }
    } else {
      document = bos.toString();
    }
    return document;
  }

  /* Splits a document into its html, head and body markup.  The title and the
      * text around these elements are kept in fields and put back by
      * reformatWithSettings().
      * @param doc the document to split.
      * @return the markup without the title text and the surrounding text
      */
  public String splitDocument(String doc) {
    // Example: "x<html><head><title>T</title></head><body>b</body></html>y" leaves beforeHtml "x",
    // title "T" and trailer "y", and returns "<html><head></head><body>b</body></html>". A missing
    // tag moves its boundary onto a neighbouring index, so the piece for that part comes out
    // empty.
    String lc = doc.toLowerCase();
    // note content is the original content split from its head and body elements
    StringBuffer content = new StringBuffer();

    int htmlStart = lc.indexOf("<html");
    int htmlEnd = 0;
    if (htmlStart < 0) {
      htmlStart = 0;
    } else {
      htmlEnd = lc.indexOf(">", htmlStart);
      if (htmlEnd < 0) {
        htmlEnd = htmlStart;
      } else {
        htmlEnd++;
      }
    }
    beforeHtml = doc.substring(0, htmlStart);
    if (htmlStart != htmlEnd) {
      content.append(doc.substring(htmlStart, htmlEnd));
    }

    int headStart = lc.indexOf("<head", htmlStart);
    int headEnd;
    if (headStart < 0) {
      headStart = htmlEnd;
      headEnd = headStart;
    } else {
      // headEnd points at the '>' of the head tag, not past it. That '>' still reaches the output,
      // because the next piece copied starts at that same index.
      headEnd = lc.indexOf(">", headStart);
      if (headEnd < 0) {
        headEnd = headStart;
      }
    }
    afterHtmlOpen = doc.substring(htmlEnd, headStart);

    int titleStart = lc.indexOf("<title", headStart);
    int titleContentStart;
    if (titleStart < 0) {
      titleStart = headEnd;
      titleContentStart = titleStart;
    } else {
      titleContentStart = lc.indexOf(">", titleStart);
      if (titleContentStart < 0) {
        titleContentStart = titleStart;
      } else {
        titleContentStart++;
      }
    }
    int titleClose = lc.indexOf("</title", titleContentStart);
    int titleEnd;
    if (titleClose < 0) {
      titleClose = titleContentStart;
      titleEnd = titleClose;
    } else {
      titleEnd = lc.indexOf(">", titleClose);
      if (titleEnd < 0) {
        titleEnd = titleContentStart;
      } else {
        titleEnd++;
      }
    }
    title = doc.substring(titleContentStart, titleClose);

    content.append(doc.substring(headStart, titleStart));

    int headClose = lc.indexOf("</head");
    int headCloseEnd;
    if (headClose < 0) {
      headCloseEnd = lc.indexOf("<body");
      if (headCloseEnd < 0) {
        headCloseEnd = headStart;
      }
    } else {
      headCloseEnd = lc.indexOf(">", headClose);
      if (headCloseEnd < 0) {
        headCloseEnd = headClose;
      } else {
        headCloseEnd++;
      }
    }
    content.append(doc.substring(titleEnd, headCloseEnd));

    int bodyStart = lc.indexOf("<body", headCloseEnd);
    if (bodyStart < 0) {
      bodyStart = headCloseEnd;
    }
    beforeBody = doc.substring(headCloseEnd, bodyStart);

    int bodyClose = lc.indexOf("</body");
    int bodyEnd;
    if (bodyClose < 0) {
      bodyEnd = lc.indexOf("</html");
      if (bodyEnd < 0) {
        bodyEnd = doc.length();
      }
    } else {
      bodyEnd = lc.indexOf(">", bodyClose) + 1;
      if (bodyEnd < 0) {
        bodyEnd = bodyClose;
      }
    }
    content.append(doc.substring(bodyStart, bodyEnd));

    int htmlClose = lc.indexOf("</html", bodyEnd);
    int htmlCloseEnd;
    if (htmlClose < 0) {
      htmlClose = bodyEnd;
      htmlCloseEnd = htmlClose;
    } else {
      htmlCloseEnd = lc.indexOf(">", htmlClose);
      if (htmlCloseEnd < 0) {
        htmlCloseEnd = htmlClose;
      } else {
        htmlCloseEnd++;
      }
    }
    if (bodyEnd > htmlClose) {
      bodyEnd = htmlClose;
    }
    afterBody = doc.substring(bodyEnd, htmlClose);

    content.append(doc.substring(htmlClose, htmlCloseEnd));
    trailer = doc.substring(htmlCloseEnd);
    String lcTrailer = trailer.toLowerCase();
    // Only the first "</html>" and then the first "</body>" left in the trailer are cut out. The
    // rest is trimmed before reformatWithSettings appends it.
    if (lcTrailer.indexOf("</html>") > -1) {
      trailer = trailer.substring(0, lcTrailer.indexOf("</html>")) +
                trailer.substring(lcTrailer.indexOf("</html>") +
                                  "</html>".length());
    }
    lcTrailer = trailer.toLowerCase();
    if (lcTrailer.indexOf("</body>") > -1) {
      trailer = trailer.substring(0, lcTrailer.indexOf("</body>")) +
                trailer.substring(lcTrailer.indexOf("</body>") +
                                  "</body>".length());

    }
    trailer = trailer.trim();
    return content.toString();
  }

  /**
   * Reformat document using our internal converter
   * @param html html we want to reformat
   * @param settings xml settings holding various user preferences like upper case tags etc..
   * @return reformatted html text.
   */
  public String reformatWithSettings(String html, XMLConfig settings,
      boolean keepEmpties) {

    // The text put back around the elements comes from the fields set by the latest splitDocument
    // on this instance. Before any split they are all empty.
    htmlWriter = new n();

    // to remove output of section warnings
    htmlWriter.a(new PrintWriter(new ByteArrayOutputStream()));

    htmlWriter.try__2(true);
    configureFromSettings(settings);

    // These calls run after configureFromSettings, so they override what the settings chose.
    if (keepEmpties) {
      htmlWriter.new__2(true);
      htmlWriter.m(true);
      htmlWriter.c(false);
    }

    ByteArrayInputStream bis;
    try {
      bis = new ByteArrayInputStream(html.getBytes(charset));
    } catch (UnsupportedEncodingException ex) {
      LOG.error("Encoding " + ex.getMessage() +
                " not supported.  Using " +
                "default.");
      bis = new ByteArrayInputStream(html.getBytes());
    } catch (NullPointerException npe) {
      bis = new ByteArrayInputStream(html.getBytes());
    }

    Document doc = htmlWriter.a(bis, null, handler.getSettings());

    // convert the element ids to their stored content, vips etc plus make it html
    // ignore any others and just put the id in its place
    Map map = new HashMap();
    // The replacements are gathered in a map and applied only after every lookup, because
    // getElementsByTagName returns a live NodeList. Replacing nodes while walking it would shift
    // its indexes.
    collectElementsById(doc, map, "img", "id");
    collectElementsById(doc, map, "meta", "name");
    collectElementsById(doc, map, "elmath", "id");
    collectElementsById(doc, map, "option", "value");
    collectElementsById(doc, map, "eljcustomtag", "id");

    for (Iterator it = map.keySet().iterator(); it.hasNext();) {
      // take the new nodes out of the map and put them in the doc
      Node node = (Node) it.next();
      Node par = node.getParentNode();
      Node newNode = (Node) map.get(node);
      par.replaceChild(newNode, node);
    }
    // the stored title is written back below, so drop the parsed ones
    if (!title.equals("")) {
      NodeList list = doc.getElementsByTagName("title");
      for (int i = list.getLength() - 1; i >= 0; i--) {
        Node node = list.item(i);
        Node par = node.getParentNode();
        par.removeChild(node);
      }

    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    htmlWriter.a(doc, bos);

    if (charset != null) {
      try {
        html = bos.toString(charset);
      } catch (UnsupportedEncodingException ex2) {
        LOG.error("Unsupported encoding: " + ex2.getMessage() +
                            " using default.");
        html = bos.toString();
      }
    } else {
      html = bos.toString();
    }

    // now put the text around the elements back into the html
    String lc = html.toLowerCase();
    int start = 0, end = 0;
    // Each stored piece is trimmed, and it is preceded by the platform line separator only when it
    // is not blank.
    StringBuffer buff = new StringBuffer(beforeHtml.trim());
    if (beforeHtml.trim().length() > 0) {
      buff.append(System.getProperty("line.separator"));
    }

    // the html tag
    start = lc.indexOf("<html");
    end = lc.indexOf(">", start) + 1;
    buff.append(html.substring(start, end));
    if (afterHtmlOpen.trim().length() > 0) {
      buff.append(System.getProperty("line.separator"));
      buff.append(afterHtmlOpen.trim());
    }

    // the title goes before any title element, else after the head tag
    int titleStart = lc.indexOf("<title", end);
    int insertAt = titleStart;
    String text = title;
    if (titleStart < 0) {
      titleStart = lc.indexOf("<head", end);
      insertAt = lc.indexOf(">", titleStart) + 1;
    } else if (title.equals("") && lc.indexOf("</title", titleStart) > 0) {
      // with no title stored, the parsed one stays (the settings' title when the document has none)
      text = html.substring(lc.indexOf(">", titleStart) + 1, lc.indexOf("</title", titleStart));
    }
    buff.append(html.substring(end, insertAt));

    String tag = "title";
    if ("true".equals(handler.getDocumentSource().getValue("htmlFilter.uppercaseTags"))) {
      tag = "TITLE";
    }
      // The title element is always written, even as an empty element when no title was found.
      buff.append("\n<");
      buff.append(tag);
      buff.append(">");
      buff.append(text);
      buff.append("</");
      buff.append(tag);
      buff.append(">");

    // so copy all of the head
    int start2 = lc.indexOf("</title>", titleStart);
    if (start2 >= 0) {
      start2 = lc.indexOf(">", start2) + 1;
    } else {
      start2 = insertAt;
    }
    int start3 = lc.indexOf("</head");
    start3 = lc.indexOf(">", start3) + 1;
    if (start2 >= 0 && start3 >= start2) {
      buff.append(html.substring(start2, start3));
    }

    if (beforeBody.trim().length() > 0) {
      buff.append(System.getProperty("line.separator"));
      buff.append(beforeBody.trim());
    }

    // the body
    start2 = start3;
    start3 = lc.indexOf("</body");
    start3 = lc.indexOf(">", start3) + 1;
    if (start2 >= 0 && start3 >= start2) {
      buff.append(html.substring(start2, start3));
    }

    if (afterBody.trim().length() > 0) {
      buff.append(System.getProperty("line.separator"));
      buff.append(afterBody.trim());
    }

    // the closing html tag
    start2 = start3;
    start3 = lc.indexOf("</html");
    start3 = lc.indexOf(">", start3) + 1;
    if (start2 >= 0 && start3 >= start2) {
      buff.append(html.substring(start2, start3));
    }

    if (trailer.trim().length() > 0) {
      buff.append(System.getProperty("line.separator"));
      buff.append(trailer.trim());
    }

    html = buff.toString();

    // convert the entity references back into a lookup
    html = restoreCustomTags(html);
    return html;
  }

  private void collectElementsById(Document doc, Map map, String tag,
                                   String attribute) {
    NodeList list = doc.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) {
      Element node = (Element) list.item(i);
      String id = node.getAttribute(attribute);
      putElementReplacement(map, node, id);
    }
  }

  private void putElementReplacement(Map map, Element node, String id) {
    if (id != null) {
      Object obj = handler.getSettings().get(id);
      if (obj != null) {
        int type;
        // The stored value must be a non-empty String. A marked value needs at least two
        // characters, since its first and last characters are cut off below.
        String val = (String) obj;
        char tmp = val.charAt(0);

        // the first character marks the kind of stored markup
        switch (tmp) {
          case '!':
            type = 2;
            break;
          case '#':
            type = 11;
            break;
          case '%':
            type = 10;
            break;
          case '(':
            type = 14;
            break;
          case '?':
            type = 3;
            break;
          case '{':
            type = 15;
            break;
          default:
            type = 13;
            break;
        }
        if (type != 13) {
          // Example: "?php echo 1?" becomes "php echo 1" and is then given type 12 below.
          val = val.substring(1, val.length() - 1);
        }

        if (type == 3 && val.toLowerCase().startsWith("php")) {
          type = 12;
        }
        // restore a comment to its proper format
        if (type == 2 && val.startsWith("--")) {
          // Example: a stored "!--x--" is cut to "--x-" above and to "x" here.
          val = val.substring("--".length(), val.length() - 1);
        }

        if (htmlWriter.if__2()) {
          // Each line is trimmed while the separators, returned as tokens, are kept: "  a\n  b"
          // becomes "a\nb" where the separator is "\n". With a two-character separator, each
          // character is its own delimiter and a one-character token, so both are kept.
          StringTokenizer toker = new StringTokenizer(val,
              System.getProperty("line.separator"), true);
          StringBuffer buff = new StringBuffer();
          while (toker.hasMoreTokens()) {
            String tok = toker.nextToken();
            if (tok.length() == 1) {
              buff.append(tok);
            } else {
              buff.append(tok.trim());
            }
          }
          val = buff.toString();
        }

        byte[] data;
        try {
          // The bytes of the replacement are always UTF-8, whatever charset the document uses.
          data = val.getBytes("UTF8");
        } catch (UnsupportedEncodingException ex1) {
          LOG.error("Unsupported encoding: " + ex1.getMessage() +
                              ", using defaults.");
          data = val.getBytes();
        } catch (NullPointerException npe) {
          data = val.getBytes();
        }
        r custom = new r(
            (short) type, data, 0, data.length, val);
        map.put(node, new ao(custom));
      }
    } else {
      LOG.debug("Failed to find id.");
    }
  }

  /**
   * Classifies the first token of the content by its leading character.
   * @param content the content whose first token is classified
   * @return the marker for the kind of tag, or the token itself if its first character is not a known marker
   */
  public static String classifyFirstTag(String content) {
    StringTokenizer st = new StringTokenizer(content);
    String tag = "";
    if (st.hasMoreTokens()) {
      tag = st.nextToken();
    }

    if (tag.length() > 0) {
      // Uses the same leading characters as putElementReplacement but returns a name. Example: "%=
      // x %}%" gives "{%}", "#include" gives "#", and "p class" gives "p". Blank content gives "".
      switch (tag.charAt(0)) {
        case '!':
          tag = "!";
          break;
        case '#':
          tag = "#";
          break;
        case '%':
          if (content.endsWith("%}%")) {
            tag = "{%}";
            break;
          }
          tag = "%";
          break;
        case '(':
          tag = "VIP";
          break;
        case '?':
          tag = "?";
          break;
        case '{':
          tag = "{%}";
          break;
        default:
          break;
      }
    } else {
      tag = "";
    }

    return tag;
  }

  /**
   * Resets the filter clearing the cache, and resetting objects.
   */
  public void reset() {
    handler = null;
    // The cache is static, so this clears it for every HtmlFilter. After reset, any method that
    // reads handler throws NullPointerException.
    cache.clear();
    htmlWriter = null;
  }

  public void setCharset(String c) {
    charset = c;
  }

  public String getCharset() {
    return charset;
  }

  /**
   * Takes html content and puts back custom tags that were keep during reformatting
   * @param content html including markup for the custom tags
   * @return the html with the restored custom tags.
   */
  public String restoreCustomTags(String content) {
    StringBuffer replaced  = new StringBuffer();

    int idx = 0;
    while (idx < content.length()) {
      // A key runs from "eljCustomAttribute" to the end of the next "end", both included and
      // case-sensitive. Example: "xeljCustomAttribute7endy", with that key stored as "b", becomes
      // "x<b>y". A span with no stored value is copied unchanged.
      int idx2 = content.indexOf("eljCustomAttribute", idx);
      if (idx2 < 0) {
        // just write the content ot this point and out and exist the loop
        replaced.append(content.substring(idx));
        break;
      } else {
        // its there and so we should convert
        int idx3 = content.indexOf("end", idx2);
        // Without a closing "end", the rest is copied as is and scanning stops.
        if (idx3 < 0) {
          // this is an incomplete entry, so just write to this point
          replaced.append(content.substring(idx));
          break;
        }
        idx3 = idx3 + "end".length();
        String entry = content.substring(idx2, idx3);
        if (handler.getSettings().containsKey(entry)) {
          Object match = handler.getSettings().get(entry);
          // append upto to this point
          replaced.append(content.substring(idx, idx2));
          replaced.append("<");
          replaced.append(match);
          replaced.append(">");
        } else {
          // append to this point
          replaced.append(content.substring(idx, idx3));
        }
        idx = idx3;
      }
    }
    return replaced.toString();
  }
}
