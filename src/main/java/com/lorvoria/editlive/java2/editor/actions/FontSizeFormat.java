/*
 * Sets the font size of text from an editor event and reads back the size in effect at the caret.
 * applyFontSize builds an instance that holds the event and the document, then passes it to the
 * inherited applyTo. The new size is written as CSS font-size into a nested span set and onto the
 * outer set, and removal clears any older size from font and span sets. getFontSize looks in three
 * places in turn: the pane's character attributes, the span rule for the element at the caret, and
 * the rules of that element's ancestors.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Implementation of font size format.
 */
public class FontSizeFormat extends InlineStyleAction {
    /**
     * Its flags pick one of seven keyword sizes; any other flag makes its string data the size.
     */
    private EditorEvent sizeSource = null;
    /**
     * Stays -1 until matchesAttributes finds a size in an attribute set.
     */
    private int sizeIndex = -1;
    private LorvoriaHTMLDocument document;

    private FontSizeFormat(EditorEvent source, LorvoriaHTMLDocument doc) {
        sizeSource = source;
        document = doc;
    }

    public static void applyFontSize(EditorEvent source, HtmlEditorPane p, LorvoriaEditorKit editorKit) {
        new FontSizeFormat(source, (LorvoriaHTMLDocument) p.getDocument()).applyTo(p, editorKit);
    }

    protected boolean matchesAttributes(AttributeSet attrset) {
        LorvoriaStyleSheet styles = (LorvoriaStyleSheet) document.getStyleSheet();
        // When a size is present it is resolved and stored in sizeIndex, yet the method reports no
        // match in every case.
        if (styles.hasFontSize(attrset)) {
            sizeIndex = styles.toSizeIndex(styles.resolveFontSize(attrset, false));
        }

        return false;
    }

    protected void applyAttributes(MutableAttributeSet attrset) {
        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs == null) {
            spanAttrs = new SimpleAttributeSet();
            attrset.addAttribute(HTML.Tag.SPAN, spanAttrs);
        }

        String fontSizeValue = "";
        // Flags 1 to 7 map in order from xx-small to xx-large, so flag 4 gives "medium"; any other
        // flag, such as 0, takes the event's string data as the CSS value.
        switch (sizeSource.getFlags()) {
            case 1:
                fontSizeValue = "xx-small";
                break;
            case 2:
                fontSizeValue = "x-small";
                break;
            case 3:
                fontSizeValue = "small";
                break;
            case 4:
                fontSizeValue = "medium";
                break;
            case 5:
                fontSizeValue = "large";
                break;
            case 6:
                fontSizeValue = "x-large";
                break;
            case 7:
                fontSizeValue = "xx-large";
                break;
            default:
                fontSizeValue = sizeSource.getStringData();
                break;
        }

        spanAttrs.addAttribute(CSS.Attribute.FONT_SIZE, fontSizeValue);
        ((LorvoriaStyleSheet) document.getStyleSheet()).addCSSAttribute(attrset, CSS.Attribute.FONT_SIZE, fontSizeValue);
    }

    protected void removeAttributes(MutableAttributeSet attrset) {
        MutableAttributeSet fontAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.FONT);
        if (fontAttrs != null) {
            fontAttrs.removeAttribute(HTML.Attribute.SIZE);
            // A font set left with no attributes after its size is removed is dropped from the
            // outer set, so no bare font tag remains; the span check below does the same.
            if (fontAttrs.getAttributeCount() == 0) {
                attrset.removeAttribute(HTML.Tag.FONT);
            }
        }

        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs != null) {
            spanAttrs.removeAttribute(CSS.Attribute.FONT_SIZE);
            if (spanAttrs.getAttributeCount() == 0) {
                attrset.removeAttribute(HTML.Tag.SPAN);
            }
        }

        attrset.removeAttribute(CSS.Attribute.FONT_SIZE);
    }

    protected List getAttributeKeys() {
        List retVal = new ArrayList(1);
        // Only the HTML size attribute key is reported.
        retVal.add(HTML.Attribute.SIZE);
        return retVal;
    }

    public static String getFontSize(HtmlEditorPane p) {
        String sizeVal = "";

        if (p.getCharacterAttributes().getAttribute(CSS.Attribute.FONT_SIZE) != null) {
            sizeVal = p.getCharacterAttributes().getAttribute(CSS.Attribute.FONT_SIZE).toString();
        }

        // Reached when the character attributes hold no size; the span rule for the character
        // element at the caret is checked next.
        if (sizeVal.equals("")) {
            LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) p.getDocument();
            Element thisEl = doc.getCharacterElement(p.getCaretPosition());
            if (thisEl != null) {
                Style s = doc.getStyleSheet().getRule(HTML.Tag.SPAN, thisEl);
                if (s.getAttribute(CSS.Attribute.FONT_SIZE) != null) {
                    sizeVal = s.getAttribute(CSS.Attribute.FONT_SIZE).toString();
                }
            }
        }

        // Last check - do we have a size on the paragraph (or it's ancestors).
        if (sizeVal.equals("")) {
            LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) p.getDocument();
            Element thisEl = doc.getCharacterElement(p.getCaretPosition());
            // Walks up from the caret's character element, skipping implied paragraphs, and
            // returns the first size any ancestor's rule gives; if none gives one, the empty
            // string is returned.
            while (thisEl != null) {
                if (thisEl.getName().equalsIgnoreCase("p-implied")) {
                    thisEl = thisEl.getParentElement();
                    continue;
                }

                Style s = doc.getStyleSheet().getRule(CustomTag.forName(thisEl.getName(), false), thisEl);
                if (s.getAttribute(CSS.Attribute.FONT_SIZE) != null) {
                    return s.getAttribute(CSS.Attribute.FONT_SIZE).toString();
                }

                thisEl = thisEl.getParentElement();
            }
        }

        return sizeVal;
    }
}
