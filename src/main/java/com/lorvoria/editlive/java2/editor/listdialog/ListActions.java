/*
 * Static helpers that edit lists in an HTML document shown in a JTextPane: they report the list
 * type at the caret, handle Enter inside items, turn lists on and off, change a list's tag, nest
 * and un-nest items, and read or write list and item attributes. Almost every edit walks up the
 * element tree from the paragraph at the caret or selection, serializes ranges with
 * FilteredHtmlWriter, cuts wrapping tags with stripOuterTags, splices strings, and writes the
 * result back with setOuterHTML or insertAfterEnd. Because those writes rebuild elements, callers
 * record the caret and selection offsets first and restore them afterwards. handleEnter relies on
 * toggleListOff and adjustIndent, and adjustIndent calls itself to nest items again after moving
 * them out.
 */
package com.lorvoria.editlive.java2.editor.listdialog;

import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListActions {
    
    /**
     * Shared logger for the error and trace messages written by the static methods below.
     */
    private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.lists.ListActions");

    /**
     * Returns -1 if the caret is not in a list item,
     * 0 for a numbered list and 1 for a bulleted list.
     */
    public static int getListType(JTextPane htmlPane, HTMLDocument htmlDoc) {
        // Starts from the paragraph at the caret. Inside an item this is usually an implied
        // paragraph, so one step up reaches the li.
        Element content = htmlDoc.getParagraphElement(htmlPane.getCaretPosition());
        if(content.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.LI)
            content = content.getParentElement();

        // Only the paragraph and its parent are checked, so text nested deeper inside an item
        // gives -1.
        if(content == null || content.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.LI)
            return -1;

        // Climbs to the nearest ul or ol. In a nested list, the innermost list decides the result.
        Element p = content.getParentElement();
        while(p != null && p.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL
                    && p.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.OL) {
            
            p = p.getParentElement();
        }
        
        // A ul ancestor gives 1. Any other stop of the loop is reported as ordered.
        if(p.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.UL) {
            return 1;
        } else {
            // Otherwise p is an ordered list.
            return 0;
        }
    }

    /**
    * Implements the enter key handling for ordered and unordered lists.
    */
    public static void handleEnter (final JTextPane htmlPane, final LorvoriaHTMLDocument htmlDoc) {

        // Set once the empty-item branch has dealt with the key, so the insert-or-split code
        // further down is skipped.
        boolean handled = false;
        int sStart = htmlPane.getSelectionStart(); // need this to reset the selection.
        int sEnd =   htmlPane.getSelectionEnd();
        int caretPos = htmlPane.getCaretPosition();

        // Climbs from the caret's paragraph to its li. The code below reads e without a null
        // check, so it assumes the caret is inside a list item.
        Element e = htmlDoc.getParagraphElement(htmlPane.getCaretPosition());

        // walk up to the enclosing list item
        while(e != null && e.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.LI)
            e = e.getParentElement();

        // Span of the item including its trailing newline. An item whose text is "ab" spans 3
        // offsets.
        int length =  e.getEndOffset() - e.getStartOffset();

        // Compensate for the item length reported under MRJ 4.1.
        if("4.1".equals(System.getProperty("mrj.version"))) {
            length -= 1;
        }

        // an item holding only the trailing newline counts as empty
        boolean isEmptyLine = length <=1;
        // The item's last offset holds its newline, so the caret sits at the end of the text when
        // it equals end - 1. For an item spanning 10..15, a caret at 14 counts as the end.
        boolean caretIsEnd = e.getEndOffset() - 1 == htmlPane.getCaretPosition();

        if(isEmptyLine) {
            boolean isNormalList = true;
            // the empty item is the last child of its list
            if(e.getParentElement().getElement(e.getParentElement().getElementCount() -1) != e) {
                // The empty item has later siblings, so ending the list here would drop them.
                isNormalList  = false;
            }

            if(!isNormalList) {
                handled = true;
                // an empty item in the middle of the list: turn the list off at this item
                htmlPane.setCaretPosition(e.getStartOffset());
                ListActions.toggleListOff(htmlPane, htmlDoc, ListActions.getListType(htmlPane, htmlDoc));
            } else {
                handled = true;
                // isInsideListItem is true when the item's list is itself nested in an li. Passing
                // false for outdent moves the item out to the enclosing list.
                if(isInsideListItem(e)) {
                    // nested list: outdent the item
                    adjustIndent(htmlDoc, htmlPane, e, e, false, caretPos, e.getParentElement().getParentElement().getParentElement().getName());
                } else {
                    // last empty item of a top-level list: end the list with a paragraph
                    try {
                        // Serializes the list from its start up to the empty item, which covers
                        // every preceding item and excludes the empty one.
                        StringWriter w = new StringWriter();
                        new FilteredHtmlWriter(w, htmlDoc,
                               e.getParentElement().getStartOffset(),
                               e.getStartOffset() - e.getParentElement().getStartOffset())
                               .write();

                        String s = FilteredHtmlWriter.stripOuterTags(
                                w.toString(),
                                FilteredHtmlWriter.getAncestorNames(e.getParentElement()));

                        String newHtml;

                        // When the empty item is the list's only child, the list is replaced by a
                        // bare paragraph and no list markup is kept.
                        if(e.getParentElement().getElementCount() == 1) {
                            newHtml = "<p></p>";
                        } else {
                            newHtml = new StringBuffer().append(s).append("<p></p>").toString();
                        }
                        // Replacing the whole list element drops the empty item and puts the new
                        // paragraph after the kept items.
                        htmlDoc.setOuterHTML(e.getParentElement(), newHtml);
                        // Restores the offsets saved before the rewrite. The elements were
                        // rebuilt, so only offsets carry over.
                        htmlPane.setSelectionStart(sStart);
                        htmlPane.setSelectionEnd(sEnd);
                        htmlPane.setCaretPosition(caretPos);
                    } catch(Exception theError) {
                        System.err.println("Caught exception while removing last list item.");
                        theError.printStackTrace();
                    }
                }
            }

        }

        // Reached only for non-empty items, because every empty-item path sets handled.
        if (!handled) {
            // If at the end of the line, add a new list item.
            // Otherwise split the item in two.
            if (caretIsEnd) {
                
                try {
                    // Adds an empty item after the current one. Its start is the old item's end,
                    // one past the caret, so caret and selection shift by 1.
                    htmlDoc.insertAfterEnd(e, "<li></li>");
                    htmlPane.setSelectionStart(sStart+1);
                    htmlPane.setSelectionEnd(sEnd+1);
                    htmlPane.setCaretPosition(caretPos+1);
                } catch(Exception theError) {
                    theError.printStackTrace();
                }
            } else {
                try {
                    // Both offsets are the caret. The item is cut in two at this point.
                    int offset = caretPos;

                    int offset2 = caretPos;
                    StringWriter w = new StringWriter();
                    // Serializes the item from its start to the caret. Cutting off the wrapping
                    // tags leaves the first half.
                    new FilteredHtmlWriter(w, htmlDoc,
                           e.getStartOffset(),
                           offset2 - e.getStartOffset())
                           .write();
                    String s = FilteredHtmlWriter.stripOuterTags(
                            w.toString(),
                            FilteredHtmlWriter.getAncestorNames(e));

                    StringWriter w2 = new StringWriter();
                    // Serializes the item from the caret to its end to get the second half.
                    new FilteredHtmlWriter(w2, htmlDoc,
                           offset2,
                           e.getEndOffset() - offset2)
                           .write();
                    String s2 = FilteredHtmlWriter.stripOuterTags(
                            w2.toString(),
                            FilteredHtmlWriter.getAncestorNames(e));

                    // Writing the two halves in place of the one item splits it at the caret.
                    htmlDoc.setOuterHTML(e, new StringBuffer().append(s).append(s2).toString());

                    // an item left with a single character must not carry the anchor attribute
                    Element ep = htmlDoc.getParagraphElement(offset);
                    // After the split, the paragraph holding the old caret offset is the first
                    // half, because its newline now sits there. A length of 2 means one character
                    // plus that newline.
                    int ep_length =  ep.getEndOffset() - ep.getStartOffset();
                    if(ep_length == 2) {
                        Element ep2 = ep.getElement(0);
                        if(ep2.getAttributes().getAttribute(HTML.Tag.A)!=null) {
                            // The anchor attribute is removed straight from the leaf's attribute
                            // set instead of through a document edit, so the write lock is held
                            // around the change.
                            MutableAttributeSet    NASTY_HACK = (MutableAttributeSet)ep2.getAttributes();
                            htmlDoc.lockWrite();
                            NASTY_HACK.removeAttribute(HTML.Tag.A);
                            htmlDoc.unlockWrite();
                        }
                    }

                    // The first half's newline occupies the old caret offset, so offset + 1 is the
                    // start of the second item.
                    htmlPane.setSelectionStart(offset + 1);
                    htmlPane.setSelectionEnd(offset + 1);
                    htmlPane.setCaretPosition(offset + 1);

                } catch(Exception theError) {
                    theError.printStackTrace();
                }
            }
        }
    } 

    /**
    * Turn on or off numbered or bulleted list, depending on the
    * current line state.
    */
    public static void toggleList(final JTextPane htmlPane, final LorvoriaHTMLDocument htmlDoc, int listType) {

        //Check where the caret is
        int currentCaretPos = htmlPane.getCaretPosition();

        // Despite the name, this is the paragraph at the caret. It is reused further down as the
        // starting point for the climb to the enclosing list.
        Element body = htmlDoc.getParagraphElement(htmlPane.getCaretPosition());
        // index path from the paragraph up to the body
        List path = new LinkedList(); // list of integers
        // Records the child index at each level from the paragraph up to body, innermost first, so
        // the same position can be found again after the tree is rebuilt. A paragraph that is
        // child 2 of a list, which is child 0 of body, gives [2, 0].
        Element c = body;
        // Assumes the paragraph has a body ancestor. Without one, the climb runs off the root.
        while(!c.getName().equalsIgnoreCase("body")) {
            Element parent = c.getParentElement();
            for(int i=0;i<parent.getElementCount();i++) {
                if(parent.getElement(i).equals(c)) {
                    path.add(new Integer(i));
                    break;
                }
            }
            c = parent;
        }

        // -1 means no list. Otherwise 0 or 1, compared against the requested listType.
        int type = getListType(htmlPane, htmlDoc);
        if (type == -1) {
            // Not a list yet.
            
            if (htmlPane.getSelectionStart() == htmlPane.getSelectionEnd()) {
                
                // With no selection, only a caret in a plain content leaf is acted on. Any other
                // leaf leaves the document unchanged.
                if(htmlDoc.getCharacterElement(htmlPane.getCaretPosition()).getName().equalsIgnoreCase("content")) {
                    // The paragraph holds a single run of text.
                    if(htmlDoc.getCharacterElement(htmlPane.getCaretPosition()).getParentElement().getElementCount() == 1) {
                        // an empty line becomes an empty list
                        if((htmlDoc.getCharacterElement(htmlPane.getCaretPosition()).getEndOffset() - htmlDoc.getCharacterElement(htmlPane.getCaretPosition()).getStartOffset()) <= 1) {
                            try {
                                // An empty line becomes an empty item. A trailing empty paragraph
                                // is added so there is a line after the list to type on.
                                String brac;
                                if (listType == 0) {
                                    brac = "<ol><li></li></ol><p></p>";
                                } else {
                                    brac = "<ul><li></li></ul><p></p>";
                                }
                                
                                // Replaces the whole paragraph, the leaf's parent, with the new
                                // markup.
                                htmlDoc.setOuterHTML(htmlDoc.getCharacterElement
                                                    (htmlPane.getCaretPosition()).getParentElement(), brac);
                            } catch (Exception theError) {
                                System.err.println("An exception was thrown while trying " +
                                        "to create a list on an empty line.");
                                theError.printStackTrace();
                            }
                        } else {
                            // A paragraph with a single non-empty run is turned into a one-item
                            // list.
                            makeList(htmlPane, (HTMLDocument) htmlDoc, listType);
                        }
                    } else {
                        // A paragraph with several runs is handed to makeList, which serializes it
                        // whole.
                        makeList(htmlPane, (HTMLDocument) htmlDoc, listType);
                    }
                }
            } else {
                // We have a real selection. Make the paragraphs into list items.
                makeList(htmlPane, (HTMLDocument) htmlDoc, listType);
            }
        } else if (type == listType) {
            // Already a list of the correct type.
            // Make items into normal lines.
            toggleListOff(htmlPane, htmlDoc, listType);
        } else {
            // Incorrect type of list.  Change it but do not change items.
            for (; !body.getName().equalsIgnoreCase("ul")
                            && !body.getName().equalsIgnoreCase("ol");
                            body = body.getParentElement());
            // The loop above climbs from the paragraph to the nearest ul or ol. Only that
            // element's tag and list attributes change, and its items are left alone.
            changeListType(htmlDoc, htmlPane, body, listType);
        }

        // try to set caret back to where it was before.
        try {
            // The restore can throw IllegalArgumentException when the rewritten document is
            // shorter than the old caret offset.
            htmlPane.setCaretPosition(currentCaretPos);
        } catch (IllegalArgumentException e) {
            // A position still inside the document is left as it is after the failed set.
            if (currentCaretPos < htmlDoc.getLength()) {
                // leave the caret where it is
            } else {
                // Previous caret location was the end of the document,
                // so follow the index path back down from the body.
                Element root = htmlDoc.getRootElements()[0];

                // Searches the root's children for body, then replays the recorded path downward.
                int length = root.getElementCount();

                Element body2 = null;
                int i = 0;

                while (i < length) {
                    Element elem = root.getElement(i);
                    if(elem.getName().equals("body")) {
                        body2 = elem;
                        break;
                    }
                    i++;
                }

                // Replays the path from its last entry, the child of body, back to the paragraph's
                // index. For [2, 0] this is body.getElement(0).getElement(2).
                i = path.size() - 1;
                while (i >= 0)
                {
                    body2 = body2.getElement( ( (Integer) path.get(i)).intValue());
                    i--;
                }
                // Places the caret just before that element's closing newline, which is the end of
                // its text.
                htmlPane.setCaretPosition(body2.getEndOffset() - 1);
            }
        }
    } // toggleList

    /**
     * This changes the type of the given list to the given type.
     *
     * @param htmlDoc The htmlDocument.
     * @param htmlPane The htmlPane.
     * @param elem The Element containing the list.
     * @param listType The type of list required (0=ordered, anything else=unordered).
     *
     */
    public static void changeListType (LorvoriaHTMLDocument htmlDoc, JTextPane htmlPane, Element elem, int listType) {
        try {
            // Carries only the new tag name. The list's other attributes are handled by the
            // removal list below.
            SimpleAttributeSet sas = new SimpleAttributeSet();

            HTML.Tag theTag;
            if (listType == 0) {
                theTag = HTML.Tag.OL;
            } else {
                theTag = HTML.Tag.UL;
            }

            sas.addAttribute(StyleConstants.NameAttribute, theTag);

            // Make sure we clear any existing attributes in the two list types
            List attsToRemove = new ArrayList(6);
            attsToRemove.add(StyleConstants.NameAttribute);
            attsToRemove.add(CSS.Attribute.LIST_STYLE_TYPE);
            attsToRemove.add(CSS.Attribute.LIST_STYLE);
            attsToRemove.add(CSS.Attribute.LIST_STYLE_IMAGE);
            attsToRemove.add(HTML.Attribute.TYPE);
            attsToRemove.add(HTML.Attribute.START);
            htmlDoc.replaceElementAttributes(elem, sas, attsToRemove);
        } catch (Exception ble) {
            // Failures are logged and printed, and no exception reaches the caller.
            log.error("Caught exception while changing list type.", ble);
            ble.printStackTrace();
        }//End try, catch.
    }//End changeListType.


    private static void makeList(JTextPane htmlPane, HTMLDocument htmlDoc, int type) {
        // The leaf at the selection start decides whether a list can be made at all.
        Element selectionElement = htmlDoc.getCharacterElement(htmlPane.getSelectionStart());
        // Only content leaves inside p, implied p or h1–h6 blocks are turned into items. Any other
        // start does nothing.
        if(!selectionElement.getName().equalsIgnoreCase("content")) {
            // ignore
        } else if(!(selectionElement.getParentElement().getName().equalsIgnoreCase("p")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("p-implied")

                || selectionElement.getParentElement().getName().equalsIgnoreCase("h1")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("h2")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("h3")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("h4")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("h5")
                || selectionElement.getParentElement().getName().equalsIgnoreCase("h6")
                )) {
            // also Ignore
        } else {

            // Saved before the document is rewritten, then restored at the end.
            int caretPos = htmlPane.getCaretPosition();

            Element par = selectionElement.getParentElement();
            try {
                // Parent of the first block. The loop below takes its children as the blocks to
                // convert.
                Element root = par.getParentElement();

                int thisElementNumber = 0;

                // Index of the first block among its siblings.
                while(root.getElement(thisElementNumber) != par) {
                    thisElementNumber++;
                }
                String openTag;
                if (type == 0) {
                    openTag = "<ol>";
                } else {
                    openTag = "<ul>";
                }

                String newHtml = openTag;
                String closeTag;
                Element endElement = par;

                // True when the first block already sits in a list nested inside an item. Set
                // again below if any serialized block holds an li.
                boolean listItem = isInsideListItem(endElement);

                // turn every block up to the end of the selection into a list item
                while(root.getElement(thisElementNumber) != null && root.getElement(thisElementNumber).getStartOffset() <= htmlPane.getSelectionEnd()) {
                    endElement = root.getElement(thisElementNumber);

                    StringWriter w = new StringWriter();
                    new FilteredHtmlWriter(w, htmlDoc,
                            endElement.getStartOffset(),
                            endElement.getEndOffset() - endElement.getStartOffset())
                            .write();
                    // Serialized block with its ancestor tags cut off.
                    String s = w.toString();
                    s = FilteredHtmlWriter.stripOuterTags(s, FilteredHtmlWriter.getAncestorNames(endElement));

                    // If this is already a list item, keep only its content.
                    int listStart = s.toLowerCase().indexOf("<li");
                    if(listStart > -1) {
                        listItem = true;
                        int firstEnd = s.indexOf(">", listStart)+1;
                        int  lastEnd = s.toLowerCase().lastIndexOf("</li");

                        s = s.substring(firstEnd, lastEnd);
                    }
                    String trimmedLine = s.trim();

                    // Drops a leading paragraph opening tag so the text sits directly in the new
                    // item.
                    if(trimmedLine.toLowerCase().startsWith("<p")) {
                        trimmedLine = trimmedLine.substring(trimmedLine.indexOf(">")+1);
                    }
                    newHtml = new StringBuffer().append(newHtml).append("<li>").append(trimmedLine).append("</li>").toString();
                    thisElementNumber++;
                }

                if (type == 0) {
                    closeTag = "</ol>";
                } else {
                    closeTag = "</ul>";
                }
                newHtml = newHtml + closeTag;

                // Remove the other selected blocks first.
                if(endElement != par) {
                    // Removes every selected block after the first in one edit, from the first
                    // block's end to the last block's end. The end is capped at the document
                    // length because the last block's end can run one past it.
                    int endOf = Math.min(htmlDoc.getLength(), (endElement.getEndOffset()));
                    htmlDoc.remove(par.getEndOffset(), endOf - par.getEndOffset());
                }

                // Then replace the first block with the new list.
                Element root1 = par.getParentElement();
                int elementPosition = 0;

                while(root1.getElement(elementPosition) != par) {
                    elementPosition++;
                }

                // a list at the end of the document is followed by an empty paragraph
                if(root1.getElement(elementPosition+1) == null && !listItem) {
                    newHtml = newHtml + "<p></p>";
                }
                // The first block, now the only selected one left, is replaced by the whole list.
                htmlDoc.setOuterHTML(par, newHtml);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                htmlPane.setCaretPosition(caretPos);
            } catch (IllegalArgumentException e) {
                // The caret is clamped only when the document became shorter than the saved
                // offset.
                if (htmlDoc.getLength() < caretPos) {
                    // If new document is smaller, move the caret to max position.
                    htmlPane.setCaretPosition(htmlDoc.getLength() - 1);
                }
            }
        }
    } // makeList

    private static void toggleListOff(JTextPane htmlPane, HTMLDocument htmlDoc, int listType) {

        // The selected items become paragraphs; the items before and after
        // the selection stay in lists of their own.

        log.trace("enter toggleListOffSelection(JTextPane htmlPane, HTMLDocument htmlDoc, int listType)");
        // Paragraph at the selection start.
        Element firstElement = htmlDoc.getParagraphElement(htmlPane.getSelectionStart());
        // Length 1 means the item holds only its newline. A non-breaking space is inserted so the
        // unwrapped paragraph has content.
        if ((firstElement.getEndOffset() - firstElement.getStartOffset()) == 1) {
            try {
                htmlDoc.setInnerHTML(firstElement, "&nbsp;");
            } catch (Exception ble) {
                log.error("Error while toggling list off.", ble);
                ble.printStackTrace();
            }
        }

        // walk up to the child of the enclosing list
        while((firstElement.getParentElement() != null) &&
                !(firstElement.getParentElement().getName().equalsIgnoreCase("ul") ||
                firstElement.getParentElement().getName().equalsIgnoreCase("ol"))) {
            firstElement = firstElement.getParentElement();
        }

        // find the items holding the start and the end of the selection
        Element startLi = htmlDoc.getParagraphElement(htmlPane.getSelectionStart());
        while((startLi != null) &&
                !startLi.getName().equalsIgnoreCase("li") &&
                (startLi.getParentElement() != firstElement.getParentElement())) {
            startLi = startLi.getParentElement();
        }

        // Same climb for the selection end, giving the last item to unwrap.
        Element endLi = htmlDoc.getParagraphElement(htmlPane.getSelectionEnd());
        while((endLi != null) &&
                !endLi.getName().equalsIgnoreCase("li") &&
                (endLi.getParentElement() != firstElement.getParentElement())) {
            endLi = endLi.getParentElement();
        }

        if(firstElement.getParentElement() != null) {
            int thisCaretPos = htmlPane.getCaretPosition();
            // The list being split. openTag collects the markup before the selection and finalHtml
            // everything from startLi on.
            Element superElement = firstElement.getParentElement();
            int nextStart = 0;
            int thisElementIndex = 0;
            // markup before the selection
            String openTag = "";
            // markup from the selection onwards
            String finalHtml = "";

            // Whether the list itself is nested in an item. This changes how items are unwrapped
            // and how the tail list is closed.
            boolean listItem = isInsideListItem(superElement);
            boolean inSelection = startLi == null;

            // The leading part starts with a copy of the list's opening tag, keeping its type
            // attribute.
            if(!inSelection) {
                Object listType1 = superElement.getAttributes().getAttribute(HTML.Attribute.TYPE);
                if(listType1 == null) {
                    openTag = "<" + superElement.getName() + ">";
                } else {
                    openTag = "<" + superElement.getName() + " type=\"" + listType1.toString() + "\">";
                }
            }

            boolean endReached = false;
            boolean itemReopened = false;
            // Items before startLi go into openTag and the rest into finalHtml. Example: for a
            // list [a, b, c] with b selected, openTag gets the ul with a and then its closing tag,
            // and finalHtml gets b as a paragraph followed by a new ul holding c.
            for(; thisElementIndex < superElement.getElementCount(); thisElementIndex++) {
                try {
                    Element midlinE = superElement.getElement(thisElementIndex);
                    if(midlinE == startLi) {
                        inSelection = true;
                        // When the selection starts at the first item there is no leading list, so
                        // openTag is emptied. Otherwise the leading list is closed here.
                        if(thisElementIndex == 0) {
                            openTag = "";
                        } else {
                            openTag = openTag + "</" + superElement.getName() + ">";
                        }
                    }

                    if(midlinE.getStartOffset() > htmlPane.getSelectionEnd() && nextStart == 0) {
                        nextStart = midlinE.getStartOffset();
                    }

                    StringWriter w = new StringWriter();
                    new FilteredHtmlWriter(w, htmlDoc,
                            midlinE.getStartOffset(),
                            midlinE.getEndOffset() - midlinE.getStartOffset())
                            .write();
                    String s = w.toString();
                    s = FilteredHtmlWriter.stripOuterTags(
                            s,
                            FilteredHtmlWriter.getAncestorNames(midlinE));

                    // selected items are unwrapped into paragraphs
                    if(inSelection && !endReached) {
                        if(!listItem) {
                            s = s.substring(s.indexOf(">", s.toLowerCase().indexOf("<li"))+1,
                                            s.toLowerCase().lastIndexOf("</li")).trim();
                        }
                        if(!s.startsWith("<p") && !s.startsWith("<h")) {
                            s = "<p>"+s+"</p>";
                        }
                    }

                    if(inSelection) {
                        finalHtml = finalHtml + s;
                    } else {
                        openTag = openTag + s;
                    }

                    // After the selection, the last child closes the reopened tail list, and also
                    // the item reopened for a nested list.
                    if(endReached && thisElementIndex + 1 >= superElement.getElementCount()) {
                        finalHtml = finalHtml + "</" + superElement.getName() + ">";
                        if(itemReopened) {
                            finalHtml = finalHtml + "</li>";
                        }
                    }

                    // At the last selected item, a new list with the same tag and type opens when
                    // more items follow. For a nested list, the trailing closing li is cut first
                    // so the tail stays inside the same parent item.
                    if(midlinE == endLi) {
                        endReached = true;
                        // reopen the list for the items after the selection
                        if(thisElementIndex + 1 < superElement.getElementCount()) {
                            if(listItem) {
                                finalHtml = finalHtml.substring(0, finalHtml.lastIndexOf("</li"));
                                itemReopened = true;
                            }

                            Object listType2 = superElement.getAttributes().getAttribute(HTML.Attribute.TYPE);

                            if(listType2 == null) {
                                finalHtml = finalHtml + "<" + superElement.getName()+">";
                            } else {
                                finalHtml = finalHtml + "<" + superElement.getName() + " type=\"" + listType2.toString() + "\">";
                            }
                        }
                    }
                } catch (Exception E) {
                    System.err.println("Exception thrown in toggleListOffSelection().");
                    E.printStackTrace();
                }
            }

            try {
                // With no leading part, the selection starts at the first item, so everything
                // becomes the replacement and nothing is inserted after.
                if(openTag.equals("")) {
                    openTag = finalHtml;
                    finalHtml = "";
                }
                // The insert after the list happens before the list is replaced, while the
                // superElement reference still names the live element.
                htmlDoc.insertAfterEnd(superElement, finalHtml);
                htmlDoc.setOuterHTML(superElement, openTag);
            } catch (Exception E) {
                System.err.println("Exception thrown while trying to overwite the list element.");
                E.printStackTrace();
            }
            htmlPane.setCaretPosition(thisCaretPos);
        }

    } // toggleListOff

    /**
     * Climbs to the nearest ol or ul, counting the element itself, and answers whether that list's
     * parent is an li, meaning the list is nested. Returns false when no list ancestor exists. The
     * tag names are compared case-sensitively here.
     */
    public static boolean isInsideListItem(Element anElement) {
        while(anElement != null && !anElement.getName().equals("ol") && !anElement.getName().equals("ul"))
            anElement = anElement.getParentElement();
        if(anElement == null)
            return false;

        Element parent = anElement.getParentElement();
        if(parent != null && parent.getName().equalsIgnoreCase("li"))
            return true;

        return false;
    }

    /**
     * Without a target name, re-nested items keep the tag of the list they came from.
     */
    public static void adjustIndent(HTMLDocument htmlDoc, JTextPane htmlPane, Element startLi, Element endLi, boolean outdent, int currentCaretPos) {
        adjustIndent(htmlDoc, htmlPane, startLi, endLi, outdent, currentCaretPos, null);
    }

    /**
     * With outdent set, nests the items from startLi to endLi into a list of
     * type targetName inside the preceding item. Otherwise moves the items of
     * a nested list out to the enclosing list, or turns a top-level list off.
     */
    public static void adjustIndent(HTMLDocument htmlDoc, JTextPane htmlPane, Element startLi, Element endLi, boolean outdent, int currentCaretPos, String targetName) {
        if(outdent) {
            try {
                // Both ends are lifted to their enclosing li, and nothing happens unless both are
                // found.
                while(startLi != null && !startLi.getName().equalsIgnoreCase("li") ) {
                    startLi = startLi.getParentElement();
                }
                while(endLi != null && !endLi.getName().equalsIgnoreCase("li") ) {
                    endLi = endLi.getParentElement();
                }

                if(startLi != null && endLi != null) {

                    // The shallower item's ancestor names are used to cut the wrapping tags from
                    // the moved range.
                    List startDepth = FilteredHtmlWriter.getAncestorNames(startLi);
                    List   endDepth = FilteredHtmlWriter.getAncestorNames(endLi);
                    List commonLooser;
                    if(startDepth.size() < endDepth.size()) {
                        commonLooser = startDepth;
                    } else {
                        commonLooser = endDepth;
                    }

                    Element parentOfStart = startLi.getParentElement();
                    int startIndex;
                    for(startIndex = 0; startIndex < parentOfStart.getElementCount(); startIndex++) {
                        if(parentOfStart.getElement(startIndex).equals(startLi)) {
                            break;
                        }
                    }

                    // the item before startLi
                    Element firstChild;

                    // The first item has no item before it to nest under, so firstChild stays null
                    // and the list is not changed.
                    if(startIndex == 0) {
                        firstChild = null;
                    } else {
                        firstChild = parentOfStart.getElement(startIndex - 1);
                    }

                    StringWriter w = new StringWriter();
                    
                    // Serializes every item from startLi through endLi in one range.
                    new FilteredHtmlWriter(w, htmlDoc, startLi.getStartOffset(), endLi.getEndOffset() - startLi.getStartOffset()).write();
                    String linePart = w.toString();
                    String finalHtml;
                    String startTag = null;
                    if(targetName != null) {
                        startTag = targetName;
                    } else {
                        startTag = startLi.getParentElement().getName();
                    }

                    linePart = FilteredHtmlWriter.stripOuterTags(linePart, commonLooser);

                    if(firstChild != null) {
                        parentOfStart = firstChild.getParentElement();
                        w = new StringWriter();
                        // Serializes the list from its start through the item before startLi. The
                        // prefix is trimmed and its closing li is dropped so the new nested list
                        // lands inside that item.
                        new FilteredHtmlWriter(w, htmlDoc, parentOfStart.getStartOffset(), firstChild.getEndOffset() - parentOfStart.getStartOffset()).write();
                        String prevLine = w.toString();

                        commonLooser = FilteredHtmlWriter.getAncestorNames(parentOfStart);

                        prevLine = FilteredHtmlWriter.stripOuterTags(prevLine, commonLooser);

                        if(prevLine.startsWith("<li")) {
                            prevLine = prevLine.substring(prevLine.indexOf(">")+1, prevLine.lastIndexOf("</li"));
                        }
                        prevLine = prevLine.substring(0, prevLine.lastIndexOf("</li"));

                        // Result shape: preceding items, with the last one left open, then the
                        // moved items in a new list of startTag, then the closing tag of that list
                        // and of the open item.
                        finalHtml = new StringBuffer().append(prevLine).append("<").append(startTag).append(">").append(linePart).append("</").append(startTag).append("></li>").toString();

                        // append the items following the moved ones
                        if(parentOfStart.getEndOffset() != endLi.getEndOffset()) {
                            w = new StringWriter();
                            new FilteredHtmlWriter(w, htmlDoc, endLi.getEndOffset()
                                    , parentOfStart.getEndOffset() - endLi.getEndOffset() ).write();
                            String remainingHtml = w.toString();

                            remainingHtml = FilteredHtmlWriter.stripOuterTags(remainingHtml, commonLooser);

                            if(remainingHtml.startsWith("<li")) {
                                remainingHtml = remainingHtml.substring(remainingHtml.indexOf(">")+1, remainingHtml.lastIndexOf("</li"));
                            }
                            remainingHtml = remainingHtml.substring(remainingHtml.indexOf(">")+1);
                            finalHtml = new StringBuffer().append(finalHtml).append(remainingHtml).toString();
                        }
                        // Closed with the list's own tag, then written in place of the whole list.
                        finalHtml = new StringBuffer().append(finalHtml).append("</").append(parentOfStart.getName()).append(">").toString();
                        htmlDoc.setOuterHTML(parentOfStart, finalHtml);

                    }
                }
            } catch(Exception theError) {
                log.error("An error occurred while outdenting.", theError);
                theError.printStackTrace();
            }
        } else {
            try {
                Element topContainerElement;
                Element orgTopContainerElement;
                // Climbs from startLi to its li, and separately to its enclosing list.
                topContainerElement = orgTopContainerElement = startLi;

                while(orgTopContainerElement!=null && !orgTopContainerElement.getName().equalsIgnoreCase("li")) {
                    orgTopContainerElement = orgTopContainerElement.getParentElement();
                }
                while (topContainerElement != null && !topContainerElement.getName().equalsIgnoreCase("ul") && !topContainerElement.getName().equalsIgnoreCase("ol")) {
                    topContainerElement = topContainerElement.getParentElement();
                }

                // Remembers the nested list's tag so any items re-nested later use the same list
                // kind.
                String saveListStyleType = topContainerElement.getName();

                if(topContainerElement!=null) {

                    List bothNodes = FilteredHtmlWriter.getAncestorNames(topContainerElement);

                    // Nested case. The items of the inner list become siblings in the outer list,
                    // and any that were outside the start..end range are nested again afterwards.
                    if(isInsideListItem(topContainerElement)) {
                        int startOfUlIndex = 0;
                        // Positions of the start and end items inside the nested list, plus its
                        // item count.
                        while(topContainerElement.getElement(startOfUlIndex)!=null && topContainerElement.getElement(startOfUlIndex)!=orgTopContainerElement) {
                            startOfUlIndex++;
                        }

                        while(endLi!=null && !endLi.getName().equalsIgnoreCase("li")) {
                            endLi = endLi.getParentElement();
                        }
                        int endOfUlIndex = 0;
                        while(topContainerElement.getElement(endOfUlIndex)!=null && topContainerElement.getElement(endOfUlIndex)!=endLi) {
                            endOfUlIndex++;
                        }

                        int lengthOfUlElement = topContainerElement.getElementCount();

                        // position of the item holding the nested list within the outer list
                        int wholeElementIndex = 0;
                        // The outer list. wholeElementIndex is where the item holding the nested
                        // list sits inside it.
                        Element wholeElement = topContainerElement.getParentElement().getParentElement();
                        while(wholeElement.getElement(wholeElementIndex) != null && wholeElement.getElement(wholeElementIndex) != topContainerElement.getParentElement()) {
                            wholeElementIndex++;
                        }

                        StringWriter w = new StringWriter();
                        new FilteredHtmlWriter(w, htmlDoc, topContainerElement.getStartOffset(), topContainerElement.getEndOffset() - topContainerElement.getStartOffset()).write();
                        String originalHtml = FilteredHtmlWriter.stripOuterTags(w.toString(), bothNodes);
                        // Inner items with the list's opening tag and the last closing li cut off.
                        // The closing li is added back below.
                        String itemsHtml = originalHtml.substring(originalHtml.indexOf(">")+1, originalHtml.lastIndexOf("</li"));

                        // replace the enclosing item by its content before the nested list followed by the nested items
                        Element parentLi = topContainerElement.getParentElement();
                        w = new StringWriter();
                        new FilteredHtmlWriter(w, htmlDoc, parentLi.getStartOffset(), topContainerElement.getStartOffset() - parentLi.getStartOffset()).write();
                        String beforeHtml = FilteredHtmlWriter.stripOuterTags(w.toString(), FilteredHtmlWriter.getAncestorNames(parentLi));
                        String newHtml = new StringBuffer().append(beforeHtml).append(itemsHtml).toString();
                        // The parent item keeps only its content before the nested list. The inner
                        // items follow it as siblings, so with the parent at index 2 and four
                        // inner items, they land at outer indexes 3 to 6.
                        htmlDoc.setOuterHTML(parentLi, new StringBuffer().append(newHtml).append("</li>").toString());

                        Element outerList = parentLi.getParentElement();
                        // Saves the first item's offset so the list can be found again after the
                        // recursive call rewrites it, since the outerList reference goes stale
                        // then.
                        htmlPane.setCaretPosition(outerList.getElement(0).getStartOffset());
                        int outerStart = outerList.getElement(0).getStartOffset();
                        int movedCount = 0;

                        // nest the items before the outdented ones again
                        if(startOfUlIndex > 0) {
                            // Inner items before the start go back under the parent item. With the
                            // start at inner index 1, outer index 3 alone is nested and movedCount
                            // becomes 1.
                            adjustIndent(htmlDoc, htmlPane,
                                    outerList.getElement(wholeElementIndex + 1),
                                    outerList.getElement(wholeElementIndex + startOfUlIndex), true, currentCaretPos, saveListStyleType);
                            movedCount = startOfUlIndex;
                        }

                        Element pElement = htmlDoc.getParagraphElement(outerStart);

                        while(!pElement.getName().equalsIgnoreCase("ol") && !pElement.getName().equalsIgnoreCase("ul"))
                            pElement = pElement.getParentElement();

                        // nest the items after the outdented ones again
                        if(endOfUlIndex + 1 < lengthOfUlElement) {
                            // Inner items after the end are nested under the last moved item.
                            // Continuing the example with the end at inner index 2 of 4, the range
                            // is 2+2+2-1 = 5 to 2+4-1 = 5.
                            adjustIndent(
                                htmlDoc, htmlPane,
                                pElement.getElement(wholeElementIndex + 2 + endOfUlIndex - movedCount),
                                pElement.getElement(wholeElementIndex + lengthOfUlElement - movedCount),
                                true, currentCaretPos, saveListStyleType);
                        }
                    } else {
                        // a top-level list: turn it off
                        int listType;
                        if(topContainerElement.getName().equalsIgnoreCase("ol")) {
                            listType = 0; //Ordered
                        } else {
                            listType = 1; //Bulleted
                        }
                        toggleListOff(htmlPane, htmlDoc, listType);
                    }

                    // Restores the caller's caret after the rewrite.
                    htmlPane.setCaretPosition(currentCaretPos);
                }
            } catch(Exception theError) {
                log.error("An error occurred while outdenting.", theError);
                theError.printStackTrace();
            }
        }
        
    }
    
    /**
    * Retrieves a SimpleAttributeSet representing the attributes of the 
    * list or a new SimpleAttributeSet.
    */
    public static SimpleAttributeSet getListAttributes(JTextPane htmlPane, HTMLDocument htmlDoc) {
        // An empty set is returned when the caret is not in a list.
        SimpleAttributeSet s = new SimpleAttributeSet();
        
        Element e = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
        // Climbs from the caret's leaf until its parent is a ul or ol, so the innermost list is
        // used.
        while(e.getParentElement() != null && !e.getParentElement().getName().equalsIgnoreCase("ul") && !e.getParentElement().getName().equalsIgnoreCase("ol"))
            e = e.getParentElement();
            
        if(e.getParentElement() != null && (e.getParentElement().getName().equalsIgnoreCase("ul") || e.getParentElement().getName().equalsIgnoreCase("ol"))) {
            Element li = e.getParentElement();
            
            // A copy of the list element's attributes, so changes to it do not touch the document.
            s = new SimpleAttributeSet(li.getAttributes());
        }
        return s;
    }
    
    /**
    * Retrieves a SimpleAttributeSet representing the attributes of the
    * list item.
    */
    public static SimpleAttributeSet getListItemAttributes(JTextPane htmlPane, HTMLDocument htmlDoc) {
        // An empty set is returned when the caret is not inside an item.
        SimpleAttributeSet s = new SimpleAttributeSet();
        
        Element e = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
        // Climbs until the parent is an li, the innermost item around the caret.
        while(e.getParentElement() != null && !e.getParentElement().getName().equalsIgnoreCase("li"))
            e = e.getParentElement();
            
        if(e.getParentElement() != null && e.getParentElement().getName().equalsIgnoreCase("li")) {
            Element li = e.getParentElement();
            
            // A copy of the item's attributes.
            s = new SimpleAttributeSet(li.getAttributes());
        }
        return s;
    }
    
    /**
    * Applies the given SimpleAttributeSet to the list tag ('UL' or 'OL').
    */
    public static void applyListAttributes(JTextPane htmlPane, LorvoriaHTMLDocument htmlDoc, SimpleAttributeSet s) {
        // Finds the innermost list around the caret the same way getListAttributes does. Outside a
        // list, nothing is changed.
        Element e = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
        while(e.getParentElement() != null && !e.getParentElement().getName().equalsIgnoreCase("ul") && !e.getParentElement().getName().equalsIgnoreCase("ol"))
            e = e.getParentElement();
            
        // Passes null as the removal list, so only the given attributes are applied through the
        // document.
        if(e.getParentElement() != null && (e.getParentElement().getName().equalsIgnoreCase("ul") || e.getParentElement().getName().equalsIgnoreCase("ol")))
            htmlDoc.replaceElementAttributes(e.getParentElement(), s, null);

    }
    
    /**
    * Applies the given SimpleAttributeSet to the list item tag ('LI').
    */
    public static void applyListItemAttributes(JTextPane htmlPane, LorvoriaHTMLDocument htmlDoc, SimpleAttributeSet s) {
        // Finds the innermost li around the caret and applies the given set to it. Outside an
        // item, nothing is changed.
        Element e = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
        while(e.getParentElement() != null && !e.getParentElement().getName().equalsIgnoreCase("li"))
            e = e.getParentElement();
            
        if(e.getParentElement() != null && e.getParentElement().getName().equalsIgnoreCase("li"))
            htmlDoc.replaceElementAttributes(e.getParentElement(), s, null);
    }
    
} // ListActions
