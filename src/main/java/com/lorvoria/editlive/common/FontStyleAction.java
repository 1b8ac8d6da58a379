/*
 * Applies a block format, named by a tag string with an optional ".class" suffix, to the selection
 * or to each selected table cell of an HTML editor pane. actionPerformed splits off the class and
 * then dispatches. "span" removes span character formatting. "pre" rewrites each paragraph as a
 * pre element. "address" resets paragraphs to implied and strips address formatting. Any other tag
 * goes through applyStyle, which switches to wrapBlocks when either end of the range sits in an
 * implied paragraph with white-space pre. Both rewriting loops re-read elements after each HTML
 * replacement, because the document changes under them, and they log exceptions instead of
 * throwing.
 */
package com.lorvoria.editlive.common;

import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to change the font style based on HTML tags.
 */
public class FontStyleAction extends StyledEditorKit.StyledTextAction {

  private static final Log log = LogFactory.getLog(FontStyleAction.class);

  /** Text pane holding the highlighted area */
  private JTextPane textPane = null;

  /** Html document holding the highlighted area */
  private LorvoriaHTMLDocument editor = null;

  /** The html tag that style will apply to */
  String tagName;

  /**
   * Constructor.
   *
   * @param name - the name of the action item, as displayed on the button
   * @param tagName - the html tag - e.g. p, div, h2
   * @param pane - the JTextPane (containing the HTML document) that will be restyled
   * @param editor - the HTML document that will be restyled
   */
  public FontStyleAction(String name, String tagName, HtmlEditorPane pane, LorvoriaHTMLDocument editor) {
    super(name);

    this.textPane = pane;
    this.tagName = tagName;
    this.editor = editor;
  }

  public void actionPerformed(ActionEvent e) {

    // The caret must be a TableSelectionCaret. Its cell mode decides whether offsets come from the
    // text selection or from each selected cell.
    TableSelectionCaret dc = (TableSelectionCaret)textPane.getCaret();

    String cssClass = null;
    SimpleAttributeSet attributes = new SimpleAttributeSet();

    // TAG
    tagName = tagName.toLowerCase();
    // Example: "h2.intro" gives cssClass "intro" and tagName "h2". The shortened tag is stored
    // back into the field.
    if (tagName.indexOf('.') != -1) {
      cssClass = tagName.substring(tagName.indexOf('.') + 1);
      tagName = tagName.substring(0, tagName.indexOf('.'));
    }

    // Span only acts on a non-empty selection and always returns early, so no paragraph attributes
    // are set. A given class is placed inside the SPAN attribute's own set.
    if (tagName.equalsIgnoreCase("span")) {
      if (textPane.getSelectionStart() != textPane.getSelectionEnd()) {
        SimpleAttributeSet spanAttributes = new SimpleAttributeSet();
        SimpleAttributeSet innerAttributes = new SimpleAttributeSet();
        if (cssClass != null) {
          innerAttributes.addAttribute(HTML.Attribute.CLASS, cssClass);
        }
        spanAttributes.addAttribute(HTML.Tag.SPAN, innerAttributes);
        editor.removeCharacterAttributes(textPane.getSelectionStart(), textPane.getSelectionEnd(), spanAttributes, new Vector());
      }
      return;
    } else if (!tagName.equalsIgnoreCase("")) {
      if (tagName.equals("pre")) {
        if (dc.isCellMode()) {
          for (Element element : (Collection<Element>) dc.getSelectedCells()) {
            // Each cell range stops one short of the cell element's end offset.
            changeToPre(element.getStartOffset(), element.getEndOffset()-1);
          }
        } else {
          changeToPre(textPane.getSelectionStart(), textPane.getSelectionEnd());
        }
        return;
      } else if (tagName.equals("address")) {
        if (dc.isCellMode()) {
          for (Element element : (Collection<Element>) dc.getSelectedCells()) {
            applyAddressStyle(attributes, element.getStartOffset(), element.getEndOffset()-1);
          }
        } else {
          applyAddressStyle(attributes, textPane.getSelectionStart(), textPane.getSelectionEnd());
        }
        return;
      }
      attributes.addAttribute(AttributeSet.NameAttribute, CustomTag.forName(tagName, true));
    } else {
      attributes.addAttribute(AttributeSet.NameAttribute, textPane.getParagraphAttributes().getAttribute(AttributeSet.NameAttribute));
    }

    // CLASS
    if (cssClass != null) {
      attributes.addAttribute(HTML.Attribute.CLASS, cssClass);
    }

    // In cell mode the same attribute set is applied to each selected cell in turn.
    if (dc.isCellMode()) {
      for (Element element : (Collection<Element>) dc.getSelectedCells()) {
        applyStyle(cssClass, attributes, element.getStartOffset(), element.getEndOffset()-1);
      }
    } else {
      applyStyle(cssClass, attributes, textPane.getSelectionStart(), textPane.getSelectionEnd());
    }
  }

  /**
   * The caller's attribute set is changed here: its name becomes IMPLIED before the paragraph
   * style is set.
   */
  private void applyAddressStyle(SimpleAttributeSet attributes, int start, int end) {
    attributes.addAttribute(AttributeSet.NameAttribute, HTML.Tag.IMPLIED);
    editor.setParagraphStyle(start, end - start, attributes);

    SimpleAttributeSet addrAttributes = new SimpleAttributeSet();
    addrAttributes.addAttribute(HTML.Tag.ADDRESS, new SimpleAttributeSet());
    Vector v = new Vector();
    // Removal is widened to whole paragraphs. A selection in the middle of a line still clears
    // address formatting from the entire line, through the last touched paragraph.
    Element startPElement = editor.getParagraphElement(start);
    Element endPElement = editor.getParagraphElement(end);
    editor.removeCharacterAttributes(startPElement.getStartOffset(), endPElement.getEndOffset(), addrAttributes, v);
  }

  /**
   * Two climbs, one from the start paragraph and one from the end paragraph, walk up through
   * implied elements with white-space pre. hasPre becomes true if either end starts inside such an
   * element.
   */
  private void applyStyle(String cssClass, SimpleAttributeSet attributes, int start, int end) {
    boolean hasPre = false;
    Element element = editor.getParagraphElement(start);
    while ((element.getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.IMPLIED) &&
            (("pre").equals(element.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE)))
            ) {
      element = element.getParentElement();
      hasPre = true;
    }
    element = editor.getParagraphElement(end);
    while ((element.getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.IMPLIED) &&
            (("pre").equals(element.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE)))
            ) {
      element = element.getParentElement();
      hasPre = true;
    }
    if (hasPre) {
      wrapBlocks(start, end, tagName, cssClass);
    } else {
      // setParagraphStyle takes a length, so a caret-only selection passes length 0.
      editor.setParagraphStyle(start, end - start, attributes);
    }

  }

  /**
   * A collapsed range is first widened to the enclosing paragraph. Each paragraph's inner HTML is
   * then wrapped in pre and replaces the element's outer HTML.
   */
  private void changeToPre(int start, int end) {
    try {
      if (start == end) {
        Element element = editor.getParagraphElement(start);
        start = element.getStartOffset();
        end = element.getEndOffset();
      }
      int lastPos = Integer.MAX_VALUE, pos = start;
      while (pos < end) {
        Element pElement = editor.getParagraphElement(pos);
        String innerHtml = FilteredHtmlWriter.getInnerHtml(editor, pElement);
        editor.setOuterHTML(pElement, new StringBuffer().append("<pre>").append(innerHtml).append("</pre>").toString());

        // move past the element, stepping by one if its end did not move
        if (lastPos == pElement.getEndOffset()) {
          // Example: if lastPos is 40 and the element still ends at 40, pos becomes 41. This keeps
          // the loop from revisiting the same offset forever.
          pos = lastPos + 1;
          lastPos = pos;
        } else {
          pos = pElement.getEndOffset();
          lastPos = pos;
        }
      }
    } catch (Exception e) {
      log.error("Failed to change to pre.", e);
    }
  }

  /**
   * Builds the opening tag once: tag "h2" with class "x" gives <h2 class="x">. For each block it
   * climbs out of implied elements to the real block, renders its children, and replaces the block
   * with the joined HTML inside the new tag.
   */
  private void wrapBlocks(int start, int end, String tag, String cssClass) {
    try {
      StringBuffer buf = new StringBuffer("<");
      buf.append(tag);
      if (cssClass != null) {
        buf.append(" class=\"");
        buf.append(cssClass);
        buf.append("\">");
      } else {
        buf.append(">");
      }
      String startHTML = buf.toString();
      int lastPos = Integer.MAX_VALUE, pos = start;
      while (pos < end) {
        buf = new StringBuffer();
        Element elmnt = editor.getParagraphElement(pos);
        while (elmnt.getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.IMPLIED) {
          elmnt = elmnt.getParentElement();
        }
        for (int cn = 0; cn < elmnt.getElementCount(); cn++) {
          Element child = elmnt.getElement(cn);
          String html = FilteredHtmlWriter.renderElementHtml(editor, child);
          // A standalone <br> child is kept only as the first piece, and one <br> joins each pair
          // of non-empty pieces. Example: children rendering "a", "<br>", "b" give "a<br>b".
          if (!html.equals("<br>") || (buf.length() == 0)) {
            if ((buf.length() > 0) && (html.length() > 0)) {
              buf.append("<br>"); // need to add break in pre.  
            }
            buf.append(html);
          }
        }

        int origEnd = elmnt.getEndOffset();
        String html = buf.toString();
        // A block whose children render to nothing is left unchanged.
        if (!html.equalsIgnoreCase("")) {
          editor.setOuterHTML(elmnt, new StringBuffer().append(startHTML).append(html).append("</").append(tag).append(">").toString());
        }


        // The block at pos is fetched again after replacement, and end shrinks by the amount the
        // block's end offset moved. Example: a block ending at 50 that now ends at 46 lowers end
        // by 4, so the loop bound follows the edited text.
        elmnt = editor.getParagraphElement(pos);
        while (elmnt.getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.IMPLIED) {
          elmnt = elmnt.getParentElement();
        }
        end = end - (origEnd - elmnt.getEndOffset());

        // move past the element, stepping by one if its end did not move
        if (lastPos == elmnt.getEndOffset()) {
          // Uses the same stepping rule as changeToPre, so an unchanged end offset still advances
          // pos by one.
          pos = lastPos + 1;
          lastPos = pos;
        } else {
          pos = elmnt.getEndOffset();
          lastPos = pos;
        }
      }
    } catch (Exception e) {
      log.error("Failed to change to pre.", e);
    }
  }
}
