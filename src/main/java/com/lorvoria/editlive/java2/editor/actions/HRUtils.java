package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.io.StringWriter;

import javax.swing.text.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inserts a horizontal rule at the caret by rewriting the HTML of the enclosing block around it.
 */
public class HRUtils {
    private HRUtils() {
    }


    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.formatting.HRUtils");

    public static void insertHr(EditorCommandHandler h, EPane p, HtmlEditorPane editor) {
        LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) editor.getDocument();
        // The pane stops listening while the document is rewritten. It is reattached below even
        // when insertion fails, because the catch does not rethrow.
        doc.removeDocumentListener(p);

        h.sendFlagEvent(199);

        // Taken from the selection start, where the caret lands once the selection is deleted. The
        // caret is later set two places past it.
        int targetCaretPosition = editor.getSelectionStart();

        try {
            editor.replaceSelection("");

            String newHTML = "";

            //get the paragraph at the caret and then its parent

            editor.moveCaretToBody();

            Element currentElement = doc.getParagraphElement(editor.getSelectionStart());
            // Implied paragraphs are not written as tags, so the real enclosing block is their
            // parent.
            if (currentElement.getName().equalsIgnoreCase("p-implied")) {
                currentElement = (Element) currentElement.getParentElement();
            }

            //get html from the start of the parent to the caret
            StringWriter sw = new StringWriter();
            FilteredHtmlWriter fhw = new FilteredHtmlWriter(sw, doc, currentElement.getStartOffset(), editor.getCaretPosition() - currentElement.getStartOffset());
            fhw.write();
            String htmlToCaret = fhw.stripOuterTags(sw.toString(), FilteredHtmlWriter.getAncestorNames(currentElement));
            newHTML = htmlToCaret + "<hr>";

            //get html for the rest of the current paragraph
            sw = new StringWriter();
            fhw = new FilteredHtmlWriter(sw, doc, editor.getCaretPosition(), currentElement.getEndOffset() - editor.getCaretPosition());
            fhw.write();

            String htmlAfterCaret = fhw.stripOuterTags(sw.toString(), FilteredHtmlWriter.getAncestorNames(currentElement));

            //if there's only empty tags, then we will want to overwrite the lot
            if (htmlAfterCaret.indexOf("</") >= 0 && htmlAfterCaret.substring(htmlAfterCaret.indexOf(">") + 1, htmlAfterCaret.lastIndexOf("</")).trim().equals("")) {
                htmlAfterCaret = "";
            }

            Element parentOfCurrentElement = (Element) currentElement.getParentElement();
            // For a list item, the end-of-parent check is made against the list rather than the
            // li.
            if (parentOfCurrentElement.getName().equalsIgnoreCase("li")) {
                parentOfCurrentElement = (Element) parentOfCurrentElement.getParentElement();
            }
            // True only when the block is its parent's last child and the caret sits just before
            // the block's end mark, at end offset minus one.
            boolean atEndOfParent = (parentOfCurrentElement.getElement(parentOfCurrentElement.getElementCount() - 1).equals(currentElement) && ((currentElement.getEndOffset() - 1) == editor.getCaretPosition()));

            // An empty paragraph after the rule gives the caret somewhere to land at the end of
            // the body.
            if (parentOfCurrentElement.getName().equalsIgnoreCase("body") && atEndOfParent) {
                htmlAfterCaret += "<p></p>";
            } else if (currentElement.getEndOffset() - 1 == editor.getCaretPosition()) {
                //we are at the end of a p and it is not the last p in the document
                htmlAfterCaret = "<p></p>" + htmlAfterCaret;
            }

            if (currentElement.getName().equalsIgnoreCase("body")) {
                //we want the hr to go after a new p after the last </p> tag
                int lastOpenTag = newHTML.lastIndexOf("</");
                // Cuts newHTML at its last closing tag and puts an empty paragraph before the
                // rule.
                newHTML = newHTML.substring(0, lastOpenTag) + "<p></p><hr>";

                htmlAfterCaret = htmlAfterCaret.substring(htmlAfterCaret.indexOf(">") + 1); //strip off the body tag on htmlAfterCaret
            }

            //Now lets write it out
            newHTML += htmlAfterCaret;

            log.debug("New HTML: " + newHTML + htmlAfterCaret);

            doc.setOuterHTML(currentElement, newHTML);

            //move the caret to the beginning of the next element
            editor.setCaretPosition(targetCaretPosition + 2);
            editor.requestFocus();
        } catch (Exception e) {
            // Any failure is logged. The listener and focus are still restored below.
            log.error("An error occured while inserting a HR.", e);
        }

        h.setAllowNull(true);
        doc.addDocumentListener(p);

        editor.requestFocus();
    }
}
