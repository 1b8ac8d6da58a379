/*
 * Sets a CSS background color on the selection, on each selected table cell, or on the typing
 * attributes, through InlineStyleAction.applyTo. applyBackgroundColor builds a one-shot instance
 * holding the color string and calls applyTo, which calls back into applyAttributes. Because
 * matchesAttributes always answers false, applyTo takes the adding branch every time instead of
 * toggling the color off.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Applies the specified background-color to the selected text within an editor pane.
 */
public class BackgroundColorAction extends InlineStyleAction {

  /**
   * Color string as given by the caller; it is handed to the stylesheet's addCSSAttribute without
   * any checking here.
   */
  private String color;

  private BackgroundColorAction(String color) {
    this.color = color;
  }

    public static void applyBackgroundColor(String backgroundColor, HtmlEditorPane pane, LorvoriaEditorKit kit) {
        new BackgroundColorAction(backgroundColor).applyTo(pane, kit);
    }

    /**
     * A constant false means applyTo never sees the color as already present, and isStyledByRule
     * never finds it in a stylesheet rule.
     */
    protected boolean matchesAttributes(AttributeSet attrs) {
        return false;
    }

    /**
     * Applies the background color.
     * 
     * @param attrs
     *          appropriate SimpleAttributeSet
     */
    protected void applyAttributes(MutableAttributeSet attrs) {
        // The color goes into a nested SPAN set, which is created when it is absent, and also at
        // top level, so both places carry the same value.
        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs == null) {
            spanAttrs = new SimpleAttributeSet();
            attrs.addAttribute(HTML.Tag.SPAN, spanAttrs);
        }
        // getEditorDocument reads the pane stored by applyTo, so this only works once applyTo has
        // run.
        getEditorDocument().getStyleSheet().addCSSAttribute(spanAttrs, CSS.Attribute.BACKGROUND_COLOR, color);
        getEditorDocument().getStyleSheet().addCSSAttribute(attrs, CSS.Attribute.BACKGROUND_COLOR, color);
    }

    /**
     * Removes the background color.
     * 
     * @param attrs
     *          appropriate SimpleAttributeSet
     */
    protected void removeAttributes(MutableAttributeSet attrs) {
        // Clears the color from both places that applyAttributes writes to; a missing SPAN set is
        // skipped.
        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs != null) {
            spanAttrs.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
        }
        attrs.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
    }

    protected List getAttributeKeys() {
        ArrayList keys = new ArrayList(1);
        keys.add(CSS.Attribute.BACKGROUND_COLOR);
        return keys;
    }

}
