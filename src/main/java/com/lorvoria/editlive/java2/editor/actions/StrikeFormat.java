/*
 * Describes strike-through to the inline-style machinery it extends. Strike is recognised as a
 * line-through CSS text-decoration on the outer set or its nested span set, or as a strike or s
 * tag. It is applied only as a span text-decoration and removed from each of those places. Each
 * static helper builds an instance and passes it to an inherited toggle or query method.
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
 * Implementation of strike format.
 */
public class StrikeFormat extends InlineStyleAction {

    private StrikeFormat() {
    }

    /**
     * Toggle strike-through format on the current selection.
     */
    public static void applyStrike(HtmlEditorPane p, LorvoriaEditorKit editorKit) {
        new StrikeFormat().applyTo(p, editorKit);
    }

    /**
     * Checks whether the current input format includes strike.
     */
    public static boolean isStrike(HtmlEditorPane p) {
        return new StrikeFormat().isActiveAtInput(p);
    }

    /**
     * Checks for applied strike format - might be CSS rather than strike tags.
     */
    public static boolean hasStrike(HtmlEditorPane p) {
        return new StrikeFormat().isStyledByRule(p);
    }

    protected boolean matchesAttributes(AttributeSet attrset) {
        Object cssValue = attrset.getAttribute(CSS.Attribute.TEXT_DECORATION);
        // Compared as a whole string, so a decoration of "underline line-through" does not match.
        if (cssValue != null && cssValue.toString().equals("line-through")) {
            return true;
        } else {
            // If the outer set has no line-through, the nested span set's text-decoration is
            // checked the same way.
            MutableAttributeSet spanAtts = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);

            if (spanAtts != null) {
                cssValue = spanAtts.getAttribute(CSS.Attribute.TEXT_DECORATION);
                if (cssValue != null && cssValue.toString().equals("line-through")) {
                    return true;
                }
            }
        }

        if (attrset.getAttribute(HTML.Tag.STRIKE) != null || attrset.getAttribute(HTML.Tag.S) != null) {
            return true;
        }

        return false;
    }

    protected void applyAttributes(MutableAttributeSet attrset) {
        // An existing span set is reused; its text-decoration is replaced by line-through, so an
        // underline stored there is overwritten.
        MutableAttributeSet spanAtts = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);
        if (spanAtts == null) {
            spanAtts = new SimpleAttributeSet();
            attrset.addAttribute(HTML.Tag.SPAN, spanAtts);
        }

        spanAtts.addAttribute(CSS.Attribute.TEXT_DECORATION, "line-through");
    }

    protected void removeAttributes(MutableAttributeSet attrset) {
        MutableAttributeSet attr = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);

        if (attr != null) {
            attr.removeAttribute(StyleConstants.Underline);
            // The span's decoration and underline keys are cleared, and a span set left empty is
            // dropped from the outer set.
            attr.removeAttribute(CSS.Attribute.TEXT_DECORATION);
            if (attr.getAttributeCount() == 0) {
                attrset.removeAttribute(HTML.Tag.SPAN);
            }
        }

        // The top-level forms are cleared next: the StyleConstants flag, the strike and s tags and
        // the CSS decoration.
        StyleConstants.setStrikeThrough(attrset, false);
        attrset.removeAttribute(HTML.Tag.STRIKE);
        attrset.removeAttribute(HTML.Tag.S);
        attrset.removeAttribute(CSS.Attribute.TEXT_DECORATION);
    }

    protected List getAttributeKeys() {
        List retVal = new ArrayList(5);
        // The keys cover the tag, CSS and StyleConstants forms of strike-through.
        retVal.add(HTML.Tag.STRIKE);
        retVal.add(HTML.Tag.S);
        retVal.add(CSS.Attribute.TEXT_DECORATION);
        retVal.add(StyleConstants.StrikeThrough);

        return retVal;
    }
}
