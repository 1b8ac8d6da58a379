/*
 * Toggles underline through InlineStyleAction, using throwaway instances created by the static
 * entry points, as ItalicAction does. matchesAttributes treats the text as underlined when it
 * finds CSS text-decoration "underline" at top level or in a nested SPAN set, or a U key.
 * applyAttributes writes only into the nested SPAN, while removeAttributes clears every form from
 * both the SPAN and the top level.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Toggles the underline styling of the selected text within the specified editor pane.
 */
public class UnderlineAction extends InlineStyleAction {

  private UnderlineAction() {
  }

  public static void applyUnderline(HtmlEditorPane editorPane, LorvoriaEditorKit kit) {
    new UnderlineAction().applyTo(editorPane, kit);
  }

  public static boolean isUnderlinedAtInput(HtmlEditorPane editorPane) {
    return new UnderlineAction().isActiveAtInput(editorPane);
  }

  public static boolean isUnderlinedByStyle(HtmlEditorPane editorPane) {
    return new UnderlineAction().isStyledByRule(editorPane);
  }

  protected boolean matchesAttributes(AttributeSet attrs) {
    Object value = attrs.getAttribute(CSS.Attribute.TEXT_DECORATION);
    // Exact match: a combined value such as "underline line-through" is not counted.
    if (value != null && value.toString().equals("underline")) return true;
    MutableAttributeSet spanAttrs = (MutableAttributeSet)attrs.getAttribute(HTML.Tag.SPAN);
    if (spanAttrs != null) {
      value = spanAttrs.getAttribute(CSS.Attribute.TEXT_DECORATION);
      if (value != null && value.toString().equals("underline")) return true;
    }
    return attrs.getAttribute(HTML.Tag.U) != null;
  }

  protected void applyAttributes(MutableAttributeSet attrs) {
    MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
    if (spanAttrs == null) {
      spanAttrs = new SimpleAttributeSet();
      attrs.addAttribute(HTML.Tag.SPAN, spanAttrs);
    }
    // Stored as a plain string rather than through the stylesheet; matchesAttributes compares by
    // toString, so it still matches.
    spanAttrs.addAttribute(CSS.Attribute.TEXT_DECORATION, "underline");
  }

  protected void removeAttributes(MutableAttributeSet attrs) {
    MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
    if (spanAttrs != null) {
      spanAttrs.removeAttribute(StyleConstants.Underline);
      spanAttrs.removeAttribute(CSS.Attribute.TEXT_DECORATION);
      // An emptied SPAN set is dropped so no bare span remains.
      if (spanAttrs.getAttributeCount() == 0) {
        attrs.removeAttribute(HTML.Tag.SPAN);
      }
    }

    attrs.removeAttribute(HTML.Tag.U);
    attrs.removeAttribute(CSS.Attribute.TEXT_DECORATION);
    attrs.removeAttribute(StyleConstants.Underline);
  }

  /**
   * The three top-level forms cleared by removeAttributes; the SPAN key itself is not listed.
   */
  protected List getAttributeKeys() {
    ArrayList keys = new ArrayList(3);
    keys.add(HTML.Tag.U);
    keys.add(CSS.Attribute.TEXT_DECORATION);
    keys.add(StyleConstants.Underline);
    return keys;
  }
}
