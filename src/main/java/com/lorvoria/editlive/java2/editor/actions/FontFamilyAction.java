/*
 * Applies a font family taken from an EditorEvent's string data, and reports which family is in
 * effect at the caret. matchesAttributes always returns false, so applyTo always adds the family.
 * As a side effect it records any family it sees in the fontFamily field. currentFontFamily relies
 * on that side effect: it calls isActiveAtInput and then, if nothing was recorded, isStyledByRule,
 * reading the field after each call. If neither call records a family, it falls back to "Times New
 * Roman".
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Applies the specified font family to the selected text within an editor pane.
 */
public class FontFamilyAction extends InlineStyleAction {

  /**
   * Null in the instance built by currentFontFamily; only applyAttributes reads it, and that path
   * never calls applyAttributes.
   */
  private EditorEvent settings;
  /**
   * Stays null until matchesAttributes meets a family value, and each later match overwrites it.
   */
  private String fontFamily;
  /**
   * Taken from the pane at construction; applyAttributes gets the stylesheet from here.
   */
  private LorvoriaHTMLDocument document;

  private FontFamilyAction(EditorEvent settings, LorvoriaHTMLDocument document) {
    this.settings = settings;
    this.document = document;
  }

  private String getFontFamily() {
    return fontFamily;
  }

  public static void applyFontFamily(EditorEvent settings, HtmlEditorPane editorPane, LorvoriaEditorKit kit) {
    new FontFamilyAction(settings, (LorvoriaHTMLDocument)editorPane.getDocument()).applyTo(editorPane, kit);
  }

  public static String currentFontFamily(HtmlEditorPane editorPane) {
    FontFamilyAction fontAction = new FontFamilyAction(null, (LorvoriaHTMLDocument)editorPane.getDocument());
    fontAction.isActiveAtInput(editorPane);
    String fontFamily = fontAction.getFontFamily();
    if (fontFamily == null) {
      // isStyledByRule walks from the paragraph up to the root, skipping p-implied, and offers
      // each rule to matchesAttributes. Since that never returns true, every ancestor is visited,
      // so the outermost rule with a family wins. For example, p rule Georgia inside body rule
      // Arial yields "Arial". A SPAN rule, checked last, overrides both.
      fontAction.isStyledByRule(editorPane);
      fontFamily = fontAction.getFontFamily();
    }
    return fontFamily == null ? "Times New Roman" : fontFamily;
  }

  protected boolean matchesAttributes(AttributeSet attrs) {
    Object value = attrs.getAttribute(CSS.Attribute.FONT_FAMILY);
    if (value != null) {
      fontFamily = value.toString();
    }
    // The FONT face is read after the CSS value, so it wins when one set holds both.
    AttributeSet fontAttrs = (AttributeSet)attrs.getAttribute(HTML.Tag.FONT);
    if (fontAttrs != null) {
      value = fontAttrs.getAttribute(HTML.Attribute.FACE);
      if (value != null) {
        fontFamily = value.toString();
      }
    }
    //  This class always forces update of font family attr.
    return false;
  }

  protected void applyAttributes(MutableAttributeSet attrs) {
    MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
    if (spanAttrs == null) {
      spanAttrs = new SimpleAttributeSet();
      attrs.addAttribute(HTML.Tag.SPAN, spanAttrs);
    }
    LorvoriaStyleSheet css = (LorvoriaStyleSheet) document.getStyleSheet();
    // Writes the event's string to the nested SPAN set and to the top level, mirroring
    // BackgroundColorAction.
    css.addCSSAttributeFromHTML(spanAttrs, CSS.Attribute.FONT_FAMILY, settings.getStringData());
    css.addCSSAttributeFromHTML(attrs, CSS.Attribute.FONT_FAMILY, settings.getStringData());
  }

  protected void removeAttributes(MutableAttributeSet attrs) {
    // FONT and SPAN sets left empty after their family entry goes are dropped, so no bare FONT or
    // SPAN key remains.
    MutableAttributeSet fontAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.FONT);
    if (fontAttrs != null) {
      fontAttrs.removeAttribute(HTML.Attribute.FACE);
      if (fontAttrs.getAttributeCount() == 0) {
        attrs.removeAttribute(HTML.Tag.FONT);
      }
    }
    MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
    if (spanAttrs != null) {
      spanAttrs.removeAttribute(CSS.Attribute.FONT_FAMILY);
      if (spanAttrs.getAttributeCount() == 0) {
        attrs.removeAttribute(HTML.Tag.SPAN);
      }
    }
    attrs.removeAttribute(CSS.Attribute.FONT_FAMILY);
  }

  /**
   * Only HTML FACE is listed, even though removeAttributes also clears CSS FONT_FAMILY.
   */
  protected List getAttributeKeys() {
    ArrayList keys = new ArrayList(1);
    keys.add(HTML.Attribute.FACE);
    return keys;
  }
}
