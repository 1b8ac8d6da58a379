/*
 * Strips character formatting by running InlineStyleAction with a list of twenty tag and CSS keys.
 * matchesAttributes always answers true, so applyTo takes the removing branch each time.
 * isStyledByRule is overridden to return false, so the stylesheet-rule check in applyTo never
 * stops the action.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Removes all direct character styling within an editor pane.
 */
public class ClearFormatAction extends InlineStyleAction {

  private ClearFormatAction() {
  }

  public static void clearFormatting(HtmlEditorPane editorPane, LorvoriaEditorKit kit) {
    new ClearFormatAction().applyTo(editorPane, kit);
  }

  protected boolean matchesAttributes(AttributeSet attrs) {
    return true;
  }

  //  We always want to remove all character attributes.
  protected boolean isStyledByRule(HtmlEditorPane editorPane) {
    return false;
  }

  /**
   * Left empty: with matchesAttributes fixed at true, applyTo calls removeAttributes instead.
   */
  protected void applyAttributes(MutableAttributeSet attrs) { }

  /**
   * Deletes every listed key from the set. For the typing attributes this clears them directly; on
   * the fresh empty set used for a selection it changes nothing, and the key list passed alongside
   * names what to clear.
   */
  protected void removeAttributes(MutableAttributeSet attrs) {
    for (Object key : getAttributeKeys()) {
      attrs.removeAttribute(key);
    }
  }

  protected List getAttributeKeys() {
    // Capacity 20 equals the number of keys added below.
    ArrayList keys = new ArrayList(20);
    keys.add(HTML.Tag.B);
    keys.add(CSS.Attribute.FONT_WEIGHT);
    keys.add(HTML.Tag.STRONG);
    keys.add(HTML.Tag.I);
    keys.add(HTML.Tag.EM);
    keys.add(CSS.Attribute.FONT_STYLE);
    keys.add(HTML.Tag.U);
    keys.add(CSS.Attribute.TEXT_DECORATION);
    keys.add(HTML.Tag.SUP);
    keys.add(HTML.Tag.SUB);
    keys.add(CSS.Attribute.VERTICAL_ALIGN);
    keys.add(HTML.Tag.FONT);
    keys.add(HTML.Tag.SPAN);
    keys.add(CSS.Attribute.BACKGROUND_COLOR);
    keys.add(CSS.Attribute.FONT_SIZE);
    keys.add(CSS.Attribute.FONT_FAMILY);
    keys.add(CSS.Attribute.COLOR);
    keys.add(HTML.Tag.A);
    keys.add(HTML.Tag.STRIKE);
    keys.add(HTML.Tag.S);
    return keys;
  }
}
