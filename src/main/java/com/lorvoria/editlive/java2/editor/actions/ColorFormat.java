/*
 * Applies a text colour given as a string, writing it as CSS color both into a nested span
 * attribute set and onto the outer set. Each instance holds the colour and the document whose
 * style sheet adds the value; applyColor builds one and passes it to the inherited applyTo.
 * Removal strips the colour from any font and span sets and from the outer set.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

public class ColorFormat extends InlineStyleAction {
    /**
     * The colour string as the caller passed it, handed unchanged to the style sheet.
     */
    private String colorValue;
    private LorvoriaHTMLDocument document;

    public ColorFormat(String colorVal, LorvoriaHTMLDocument doc) {
        colorValue = colorVal;
        document = doc;
    }

    public static void applyColor(String colorVal, HtmlEditorPane p, LorvoriaEditorKit editorKit) {
        new ColorFormat(colorVal, (LorvoriaHTMLDocument) p.getDocument()).applyTo(p, editorKit);
    }

    protected boolean matchesAttributes(AttributeSet attrset) {
        // No attribute set is ever reported as already carrying this colour.
        return false;
    }

    protected void applyAttributes(MutableAttributeSet attrset) {
        // An existing span set is reused, so any other styles it holds stay beside the colour.
        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs == null) {
            spanAttrs = new SimpleAttributeSet();
            attrset.addAttribute(HTML.Tag.SPAN, spanAttrs);
        }

        LorvoriaStyleSheet styleSheet = (LorvoriaStyleSheet) document.getStyleSheet();
        styleSheet.addCSSAttributeFromHTML(spanAttrs, CSS.Attribute.COLOR, colorValue);
        // The colour is written twice: once into the span set above and once onto the outer set
        // itself.
        styleSheet.addCSSAttributeFromHTML(attrset, CSS.Attribute.COLOR, colorValue);
    }

    protected void removeAttributes(MutableAttributeSet attrset) {
        MutableAttributeSet fontAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.FONT);
        if (fontAttrs != null) {
            fontAttrs.removeAttribute(HTML.Attribute.COLOR);

            if (fontAttrs.getAttributeCount() == 0) {
                fontAttrs.removeAttribute(HTML.Tag.FONT);
            }
        }

        MutableAttributeSet spanAttrs = (MutableAttributeSet) attrset.getAttribute(HTML.Tag.SPAN);
        if (spanAttrs != null) {
            spanAttrs.removeAttribute(CSS.Attribute.COLOR);

            if (spanAttrs.getAttributeCount() == 0) {
                spanAttrs.removeAttribute(HTML.Tag.SPAN);
            }
        }

        // After the nested font and span sets are handled, the top-level CSS colour is cleared as
        // well.
        attrset.removeAttribute(CSS.Attribute.COLOR);
    }


    protected List getAttributeKeys() {
        List retVal = new ArrayList(1);
        // Only the HTML color attribute key is reported, not the CSS color key.
        retVal.add(HTML.Attribute.COLOR);
        return retVal;
    }
}
