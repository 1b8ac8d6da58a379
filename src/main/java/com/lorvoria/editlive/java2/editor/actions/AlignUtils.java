/*
 * Sets the horizontal alignment of every paragraph-level element the selection touches, or of each
 * selected table cell when the caret is in cell mode. The three public entry points differ only in
 * the value they pass to applyAlignment. That method gathers the target elements and rewrites each
 * one, then reattaches the listener and restores caret state and focus. A center element is
 * replaced by a p with an align attribute. Every other element gets either an HTML align attribute
 * or a CSS text-align, with both keys cleared first so only one survives.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlignUtils {
    private AlignUtils() {
    }


    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.formatting.AlignUtils");


    public static void alignLeft(EditorCommandHandler h, EPane p, HtmlEditorPane editor, LorvoriaEditorKit kit) {
        applyAlignment(h, p, editor, kit, "left");
    }

    public static void alignCenter(EditorCommandHandler h, EPane p, HtmlEditorPane editor, LorvoriaEditorKit kit) {
        applyAlignment(h, p, editor, kit, "center");
    }

    public static void alignRight(EditorCommandHandler h, EPane p, HtmlEditorPane editor, LorvoriaEditorKit kit) {
        applyAlignment(h, p, editor, kit, "right");
    }


    private static void applyAlignment(EditorCommandHandler h, EPane p, HtmlEditorPane editor, LorvoriaEditorKit kit, String alignValue) {
        LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) editor.getDocument();
        // The pane is detached as a document listener while the edits run and reattached at the
        // end, so it gets no events for the intermediate changes.
        doc.removeDocumentListener(p);

        h.sendFlagEvent(199);

        Collection paragraphs;

        TableSelectionCaret tableCaret = (TableSelectionCaret) editor.getCaret();
        // In cell mode the selected cells themselves are the targets; the loop below casts every
        // collected item to Element.
        if (tableCaret.isCellMode()) {
            paragraphs = tableCaret.getSelectedCells();
        } else {
            paragraphs = new LinkedList();

            Element para1 = doc.getParagraphElement(editor.getSelectionStart());
            // An implied paragraph is swapped for its parent block, so the parent is the element
            // that gets aligned.
            if (para1.getName().equalsIgnoreCase("p-implied")) {
                para1 = para1.getParentElement();
            }

            Element para2 = doc.getParagraphElement(editor.getSelectionEnd());
            if (para2.getName().equalsIgnoreCase("p-implied")) {
                para2 = para2.getParentElement();
            }

            int offset = para1.getStartOffset();
            // A paragraph's end offset can lie one past the document length, and clamping keeps
            // the walk inside the text: a last paragraph spanning 5 to 13 in a document of length
            // 12 gives endOff 12.
            int endOff = Math.min(para2.getEndOffset(), doc.getLength());

            // Make sure even empty paragraph is aligned
            if (offset == endOff) {
                // This case arises for an empty last paragraph, for example start 12, end 13 and
                // document length 12: offset and endOff are both 12, so the loop below would
                // collect nothing.
                paragraphs.add(para1);
            }

            Element para;
            // Each step jumps to the end of the element just added, so when an implied paragraph
            // is swapped for its parent, the parent's other children are not visited again.
            for (; offset < endOff; offset = para.getEndOffset()) {
                para = doc.getParagraphElement(offset);
                if (para.getName().equalsIgnoreCase("p-implied")) {
                    para = para.getParentElement();
                }
                paragraphs.add(para);
            }

        }

        Iterator j = paragraphs.iterator();
        while (j.hasNext()) {
            Element element = (Element) j.next();
            // A center element is rewritten as a p. Its "<center" prefix is swapped for "<p
            // align=...", its closing tag for "</p>", and the rest of the start tag and content
            // are kept.
            if (element.getName().equalsIgnoreCase("center")) {
                try {
                    StringWriter sw = new StringWriter();
                    FilteredHtmlWriter fhw = new FilteredHtmlWriter(sw, doc, element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
                    fhw.write();

                    String newHTML = fhw.stripOuterTags(sw.toString(), FilteredHtmlWriter.getAncestorNames(element));
                    // The splice assumes the stripped HTML begins with "<center"; lastIndexOf then
                    // targets the element's own closing tag, leaving any inner center tags in
                    // place.
                    newHTML = "<p align=\"" + alignValue + "\"" + newHTML.substring("<center".length());
                    int closeIndex = newHTML.lastIndexOf("</center>");
                    if (closeIndex >= 0) {
                        newHTML = newHTML.substring(0, closeIndex) + "</p>" + newHTML.substring(closeIndex + "</center>".length());
                    }

                    doc.setOuterHTML(element, newHTML);
                } catch (Exception e) {
                    // A failed rewrite is logged and the loop goes on, so the remaining elements
                    // are still aligned.
                    log.debug("Caught exception while changing center tag to p.", e);
                    e.printStackTrace();
                }
            } else {
                SimpleAttributeSet alignAttrs = new SimpleAttributeSet();

                AttributeSet pAtts = element.getAttributes();
                // CSS text-align is used for list items, and for elements already aligned by CSS
                // but carrying no align attribute; every other element gets the HTML align
                // attribute, so an li with align="right" still receives text-align.
                if ((pAtts.getAttribute(CSS.Attribute.TEXT_ALIGN) != null && pAtts.getAttribute(HTML.Attribute.ALIGN) == null) || pAtts.getAttribute(AttributeSet.NameAttribute) == HTML.Tag.LI) {
                    //add css
                    alignAttrs.addAttribute(CSS.Attribute.TEXT_ALIGN, alignValue);
                } else {
                    //add align attribute
                    alignAttrs.addAttribute(HTML.Attribute.ALIGN, alignValue);
                }

                //Careful though, we never want two align attributes on a tag
                List keysToRemove = new LinkedList();
                keysToRemove.add(HTML.Attribute.ALIGN);
                keysToRemove.add(CSS.Attribute.TEXT_ALIGN);

                // Both alignment keys are listed for removal, so the new value replaces whichever
                // form was there before.
                doc.replaceElementAttributes(element, alignAttrs, keysToRemove);
            }
        }

        h.setAllowNull(true);
        doc.addDocumentListener(p);
        kit.refreshCaretState(editor);

        editor.requestFocus();
    }

}
