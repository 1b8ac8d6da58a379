/*
 * Describes bold to the inline-style machinery it extends: one hook recognises bold in an
 * attribute set, and the others add it, clear it and list the keys involved. Each static helper
 * builds a fresh instance and passes it to the inherited toggle or query method.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Implementation of bold format.
 */
public class BoldFormat extends InlineStyleAction {

    private BoldFormat() {
    }

    protected boolean matchesAttributes(AttributeSet attrset) {
        Object cssValue = attrset.getAttribute(CSS.Attribute.FONT_WEIGHT);
        // Bold counts as present only when CSS font-weight is exactly "bold" or a b or strong tag
        // is present, so a numeric weight such as 700 does not match.
        if (cssValue != null && cssValue.toString().equals("bold")) {
            return true;
        } else if (attrset.getAttribute(HTML.Tag.B) != null || attrset.getAttribute(HTML.Tag.STRONG) != null) {
            return true;
        }

        return false;
    }

    protected void applyAttributes(MutableAttributeSet attrset) {
        StyleConstants.setBold(attrset, true);
        // Strong is dropped before b is added, so applying bold leaves a b tag rather than strong.
        attrset.removeAttribute(HTML.Tag.STRONG);
        attrset.addAttribute(HTML.Tag.B, new SimpleAttributeSet());
    }

    protected void removeAttributes(MutableAttributeSet attrset) {
        // Removal clears each form that matchesAttributes looks for, plus the StyleConstants bold
        // key, so no bold marker is left in the set.
        StyleConstants.setBold(attrset, false);
        attrset.removeAttribute(HTML.Tag.STRONG);
        attrset.removeAttribute(HTML.Tag.B);
        attrset.removeAttribute(CSS.Attribute.FONT_WEIGHT);
        attrset.removeAttribute(StyleConstants.Bold);
    }

    protected List getAttributeKeys() {
        // The four keys cover the tag, CSS and StyleConstants forms of bold.
        List retVal = new ArrayList(5);
        retVal.add(HTML.Tag.B);
        retVal.add(CSS.Attribute.FONT_WEIGHT);
        retVal.add(HTML.Tag.STRONG);
        retVal.add(StyleConstants.Bold);
        return retVal;
    }


    /**
     * Toggle bold format on the current selection.
     */
    public static void applyBoldText(HtmlEditorPane p, LorvoriaEditorKit editorKit) {
        new BoldFormat().applyTo(p, editorKit);
    }

    /**
     * Checks whether the current input format includes bold.
     */
    public static boolean isBoldText(HtmlEditorPane p) {
        return new BoldFormat().isActiveAtInput(p);
    }

    /**
     * Checks for applied bold format - might be CSS rather than bold tags.
     */
    public static boolean hasBoldText(HtmlEditorPane p) {
        return new BoldFormat().isStyledByRule(p);
    }
}
