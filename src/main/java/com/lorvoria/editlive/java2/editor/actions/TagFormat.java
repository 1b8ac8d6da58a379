/*
 * Toggles or tests one inline HTML tag chosen per call: each static helper stores the tag in a
 * static field, then builds an instance whose hooks read it.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Implementation of tag based format.
 */
public class TagFormat extends InlineStyleAction {
    /**
     * Shared by every instance; it holds whichever tag the last applyTag or isTagAt call set.
     */
    private static HTML.Tag tag;

    private TagFormat() {
    }

    protected boolean matchesAttributes(AttributeSet attrset) {
        if (attrset.getAttribute(tag) != null) {
            return true;
        }

        return false;
    }

    protected void applyAttributes(MutableAttributeSet attrset) {
        // Re-adding the tag with a fresh empty set discards any attributes previously held under
        // it.
        attrset.removeAttribute(tag);
        attrset.addAttribute(tag, new SimpleAttributeSet());
    }

    protected void removeAttributes(MutableAttributeSet attrset) {
        attrset.removeAttribute(tag);
    }

    protected List getAttributeKeys() {
        List retVal = new ArrayList(1);
        retVal.add(tag);
        return retVal;
    }

    /**
     * Toggle tag format on the current selection.
     */
    public static void applyTag(HtmlEditorPane p, LorvoriaEditorKit editorKit, HTML.Tag t) {
        // Must be set before the instance is used, since its hooks read this static field and hold
        // no tag of their own.
        tag = t;
        new TagFormat().applyTo(p, editorKit);
    }

    /**
     * Checks whether the current input format includes tag.
     */
    public static boolean isTagAt(HtmlEditorPane p, HTML.Tag t) {
        tag = t;
        return new TagFormat().isActiveAtInput(p);
    }
}
