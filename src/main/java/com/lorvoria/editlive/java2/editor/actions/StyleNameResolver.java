package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Returns an HTML like tag name of the current style at the caret position of the specified
 * editor pane.
 */
public class StyleNameResolver {

  private StyleNameResolver() {
  }

  /**
   * Example: a p with class "note" gives "p.note". A span at the caret overrides this with "span"
   * or "span.<class>".
   */
  public static String resolveStyleName(HtmlEditorPane editorPane) {
    String name = null;

    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument)editorPane.getDocument();

    // Get Name
    AttributeSet paraAttrs = editorPane.getParagraphAttributes();
    // The paragraph attributes must carry a NameAttribute; toString on a missing one throws.
    name = paraAttrs.getAttribute(StyleConstants.NameAttribute).toString();

    // A white-space attribute replaces the tag name
    Object scratch = paraAttrs.getAttribute(CSS.Attribute.WHITE_SPACE);
    // A white-space value stands in for the tag name, and a class is still appended to it.
    if (scratch != null) {
      name = scratch.toString();
    }

    // Append the style
    if (paraAttrs.getAttribute(HTML.Attribute.CLASS) != null)
      name = (name + "." + paraAttrs.getAttribute(HTML.Attribute.CLASS));

    // Special address fix
    if (paraAttrs.getAttribute(StyleConstants.NameAttribute).toString().equalsIgnoreCase("p-implied")) {

      // An implied paragraph whose first child is content marked with ADDRESS is reported as
      // "address", dropping any class.
      Element p = doc.getParagraphElement(editorPane.getCaretPosition());
      Element e;

      if (p.getElementCount() > 0) {
        e = p.getElement(0);
        AttributeSet attrs = e.getAttributes();
        if (attrs.getAttribute(StyleConstants.NameAttribute).toString().equalsIgnoreCase("content")) {
          if (attrs.getAttribute(HTML.Tag.ADDRESS) != null) name = "address";
        }
      }
    }

    // Implied paragraphs are reported as plain "p".
    if (name.equalsIgnoreCase("p-implied")) {
      name = "p";
    }

    // Also need to check for character style
    AttributeSet charAttrs = editorPane.getCharacterAttributes();
    // A span at the caret replaces the paragraph name entirely.
    if (charAttrs.getAttribute(HTML.Tag.SPAN) != null) {
      name = "span";
      AttributeSet span = (AttributeSet)charAttrs.getAttribute(HTML.Tag.SPAN);
      if (span.getAttribute(HTML.Attribute.CLASS) != null)
        name = (name + "." + span.getAttribute(HTML.Attribute.CLASS));
    }

    return name;
  }
}
