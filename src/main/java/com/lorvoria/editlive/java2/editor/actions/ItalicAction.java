/*
 * Toggles italic through InlineStyleAction, using throwaway instances created by the static entry
 * points. applyItalic runs applyTo, isItalicAtInput checks the typing attributes, and
 * isItalicByStyle checks the stylesheet rules around the caret. The matchesAttributes answer
 * decides inside applyTo whether applyAttributes or removeAttributes runs.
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
 * Toggles the italic styling of the selected text within the specified editor pane.
 */
public class ItalicAction extends InlineStyleAction {

  private ItalicAction() {
  }

  public static void applyItalic(HtmlEditorPane editorPane, LorvoriaEditorKit kit) {
    new ItalicAction().applyTo(editorPane, kit);
  }

  public static boolean isItalicAtInput(HtmlEditorPane editorPane) {
    return new ItalicAction().isActiveAtInput(editorPane);
  }

  public static boolean isItalicByStyle(HtmlEditorPane editorPane) {
    return new ItalicAction().isStyledByRule(editorPane);
  }

  protected boolean matchesAttributes(AttributeSet attrs) {
    Object value = attrs.getAttribute(CSS.Attribute.FONT_STYLE);
    if (value != null && value.toString().equals("italic")) return true;
    return attrs.getAttribute(HTML.Tag.I) != null || attrs.getAttribute(HTML.Tag.EM) != null;
  }

  protected void applyAttributes(MutableAttributeSet attrs) {
    StyleConstants.setItalic(attrs, true);
    attrs.removeAttribute(HTML.Tag.EM);
    attrs.addAttribute(HTML.Tag.I, new SimpleAttributeSet());
  }

  protected void removeAttributes(MutableAttributeSet attrs) {
    // Clears all four italic forms named in getAttributeKeys.
    StyleConstants.setItalic(attrs, false);
    attrs.removeAttribute(HTML.Tag.EM);
    attrs.removeAttribute(HTML.Tag.I);
    attrs.removeAttribute(CSS.Attribute.FONT_STYLE);
    attrs.removeAttribute(StyleConstants.Italic);
  }

  protected List getAttributeKeys() {
    ArrayList keys = new ArrayList(4);
    keys.add(HTML.Tag.I);
    keys.add(HTML.Tag.EM);
    keys.add(CSS.Attribute.FONT_STYLE);
    keys.add(StyleConstants.Italic);
    return keys;
  }
}
