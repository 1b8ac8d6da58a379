/*
 * Extends Swing's HTMLDocument so that the insert, remove, attribute and HTML-replacement methods
 * overridden below return without change when an editable flag is off. It adds attribute edits
 * that take the write lock, record AttributeUndoableEdits in one DefaultDocumentEvent, end it,
 * then fire change and undo notifications. Inner and outer HTML replacement parses new HTML into
 * place through a LorvoriaHTMLReader and then removes the old children through HTMLDocument's
 * removeElements, called by reflection. The nested reader registers span, editor-tool and
 * table-section tags, extends MAP, AREA and BASE handling, and sets HTMLReader's private insertion
 * state by reflection.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorTag;
import com.lorvoria.editlive.common.ReflectionUtils;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An HTMLDocument that adds editor-specific handling to insertion, attribute
 * changes and parsing.
 */
public class LorvoriaHTMLDocument extends HTMLDocument {
    private static final Log log = LogFactory.getLog(LorvoriaHTMLDocument.class);

    /**
     * When false, every method below that checks it returns without touching the document, and
     * insert(int, ElementSpec[]) drops parser output as well.
     */
    private boolean editable = true;

    /** The editor's command handler. */
    protected EditorCommandHandler commandHandler;

    /**
     * Fallback for isContentEditableAt when neither the span nor the paragraph carries
     * contenteditable; nothing in this class assigns it, so it stays true.
     */
    private boolean defaultContentEditable = true;

    /**
     * Unknown tags are kept as elements, and the IgnoreCharsetDirective property makes the HTML
     * kit's reader ignore a charset meta tag instead of restarting the read.
     */
    public LorvoriaHTMLDocument(EditorCommandHandler commandHandler, LorvoriaStyleSheet styleSheet) {
        super(styleSheet);
        this.commandHandler = commandHandler;
        setPreservesUnknownTags(true);
        putProperty("IgnoreCharsetDirective", new Boolean(true));
    }

    /**
     * Exposes the protected document write lock to outside callers, who must pair it with
     * unlockWrite, ideally in a finally block.
     */
    public void lockWrite() {
        writeLock();
    }

    public void unlockWrite() {
        writeUnlock();
    }

    /**
     * Fires a CHANGE event spanning the element so views refresh, without recording any edit; an
     * element covering 10 to 25 gives offset 10 and length 15.
     */
    public void fireElementChanged(Element elem) {
        int offset = elem.getStartOffset();
        int length = elem.getEndOffset() - offset;
        DefaultDocumentEvent ev = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
        fireChangedUpdate(ev);
    }

    /**
     * Builds a CHANGE event over the element that holds one AttributeUndoableEdit for elem and
     * attr, ends it and sends it to document listeners; no lock is taken and no undoable-edit
     * event is fired here.
     */
    public void changeElementAttributes(Element elem, AttributeSet attr, boolean replace) {
        int offset = elem.getStartOffset();
        int length = elem.getEndOffset() - offset;
        DefaultDocumentEvent ev = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
        AttributeUndoableEdit attrEditable;
        attrEditable = new AttributeUndoableEdit(elem, attr, replace);
        ev.addEdit(attrEditable);
        ev.end();
        fireChangedUpdate(ev);
    }

    public void replaceElementAttributes(Element elem, MutableAttributeSet attr, Collection remove) {
        // Returns silently when the document is not editable, so callers get no signal that
        // nothing changed.
        if (!isEditable()) return;
        AttributeSet oldAttr = attr.copyAttributes();
        try {
            writeLock();
            DefaultDocumentEvent ev = new DefaultDocumentEvent(elem.getStartOffset(),
                    elem.getEndOffset() - elem.getStartOffset(), DocumentEvent.EventType.CHANGE);
            MutableAttributeSet elemAttributes = (MutableAttributeSet)elem.getAttributes();
            // The edit is created before the element's attributes are mutated, because
            // AttributeUndoableEdit copies the element's current attributes as the state to
            // restore on undo.
            ev.addEdit(new AttributeUndoableEdit(elem, oldAttr, true));
            // With a collection only the listed keys are removed; with null every attribute is
            // cleared, so attr then becomes the element's whole attribute set.
            if (remove != null) {
                java.util.Iterator it = remove.iterator();
                while(it.hasNext())
                    elemAttributes.removeAttribute(it.next());
            }
            else {
                elemAttributes.removeAttributes(elemAttributes);
            }
            elemAttributes.addAttributes(attr);
            ev.end();
            fireChangedUpdate(ev);
            fireChangedUpdate(ev);
            // The undoable-edit event is sent after the event is ended, so an undo manager
            // receives the completed compound edit.
            fireUndoableEditUpdate(new UndoableEditEvent(this, ev));
        }
        catch(Exception e) {
            // Any failure is printed rather than rethrown; the finally block still releases the
            // write lock.
            e.printStackTrace();
        }
        finally {
            writeUnlock();
        }
    }

    /**
     * Strips attributes from each character run in the range and then merges s into the run. Keys
     * in remove are deleted, and FONT and SPAN sets in s are merged with the run's own sets rather
     * than replacing them outright. Everything happens under the write lock and ends as one
     * undoable CHANGE event.
     */
    public void removeCharacterAttributes(int position, int end, AttributeSet s, Collection remove) {
        if (!isEditable()) return;
        try {
            writeLock();
            DefaultDocumentEvent changes =
            new DefaultDocumentEvent(position, end - position, DocumentEvent.EventType.CHANGE);

            // split elements that need it
            buffer.change(position, end - position, changes);

            AttributeSet undoAttr = s.copyAttributes();
            // i jumps to each run's end offset; for runs 0 to 5 and 5 to 12 split at 3 and 8, the
            // loop visits 3, then 5, and stops at 8.
            for (int i = position; i < end; ) {
                Element run = getCharacterElement(i);
                int endOffset = run.getEndOffset();
                // A run that ends where i already is would never advance i, so the loop stops
                // instead of spinning.
                if (i == endOffset) {
                    break;
                }
                // A fresh copy of s per run is needed because the FONT and SPAN entries below are
                // replaced with sets merged from this run's values, which must not leak into the
                // next run.
                SimpleAttributeSet sas = new SimpleAttributeSet(s);
                MutableAttributeSet attr = (MutableAttributeSet)run.getAttributes();
                changes.addEdit(new AttributeUndoableEdit(run, undoAttr, true));

                // Keys are matched by their string form, so both a plain "strong" key and
                // HTML.Tag.STRONG, whose toString is the tag name, are removed from the run.
                if (sas.getAttribute("strong") != null) {
                    Enumeration e = attr.getAttributeNames();
                    while (e.hasMoreElements()) {
                        final Object key = e.nextElement();
                        if (key.toString().equals("strong")) {
                            attr.removeAttribute(key);
                        }
                    }
                }

                if (sas.getAttribute("em") != null) {
                    Enumeration e = attr.getAttributeNames();
                    while (e.hasMoreElements()) {
                        final Object key = e.nextElement();
                        if (key.toString().equals("em")) {
                            attr.removeAttribute(key);
                        }
                    }
                }

                // When s sets a foreground colour, any colour inside the run's nested font set and
                // any top-level key named "color" are removed so the new colour is the only one
                // left.
                if (sas.getAttribute(StyleConstants.ColorConstants.Foreground) != null) {
                    Enumeration e = attr.getAttributeNames();
                    while (e.hasMoreElements()) {
                        final Object key = e.nextElement();
                        if (key.toString().equalsIgnoreCase("font")) {
                            SimpleAttributeSet fontAttributes = (SimpleAttributeSet)attr.getAttribute(key);
                            // The names are read from a copy so that removing entries from
                            // fontAttributes does not disturb this enumeration.
                            Enumeration f = fontAttributes.copyAttributes().getAttributeNames();
                            while (f.hasMoreElements()) {
                                final Object fKey = f.nextElement();
                                if (fKey.toString().equalsIgnoreCase("color")) {
                                    fontAttributes.removeAttribute(fKey);
                                }
                            }
                        }
                        if (key.toString().equalsIgnoreCase("color")) {
                            attr.removeAttribute(key);
                        }
                    }
                }

                // Merges fonts: with a run font of face Arial, size 3 and a new font of size 5,
                // tempSet becomes face Arial, size 5 and newFontSet ends with both, so the run
                // keeps its face while taking the new size.
                if (sas.getAttribute(HTML.Tag.FONT) != null) {
                    SimpleAttributeSet newFontSet = new SimpleAttributeSet((SimpleAttributeSet) sas.getAttribute(HTML.Tag.FONT));
                    sas.removeAttribute(HTML.Tag.FONT);
                    sas.addAttribute(HTML.Tag.FONT, newFontSet);
                    if (attr.getAttribute(HTML.Tag.FONT) != null) {
                        SimpleAttributeSet tempSet = new SimpleAttributeSet((AttributeSet) attr.getAttribute(HTML.Tag.FONT));
                        tempSet.addAttributes(newFontSet);
                        newFontSet.addAttributes(tempSet);
                    }
                    // Where the merged FONT set supplies face, size or colour, the matching
                    // StyleConstants keys are dropped from the run so that value lives only in the
                    // FONT set.
                    if (newFontSet.getAttribute(HTML.Attribute.FACE) != null) {
                        attr.removeAttribute(StyleConstants.FontConstants.FontFamily);
                    }
                    if (newFontSet.getAttribute(HTML.Attribute.SIZE) != null) {
                        attr.removeAttribute(StyleConstants.FontConstants.FontSize);
                    }
                    if (newFontSet.getAttribute(HTML.Attribute.COLOR) != null) {
                        attr.removeAttribute(StyleConstants.ColorConstants.Foreground);
                    }
                }

                // Transfer span attribute from SimpleAttributeSet to elements.
                if (sas.getAttribute(HTML.Tag.SPAN) != null) {
                    // Same merge as for FONT: the run's existing SPAN entries are kept and those
                    // from s win on conflicting keys.
                    SimpleAttributeSet newFontSet = new SimpleAttributeSet((SimpleAttributeSet)sas.getAttribute(HTML.Tag.SPAN));
                    sas.removeAttribute(HTML.Tag.SPAN);
                    sas.addAttribute(HTML.Tag.SPAN, newFontSet);
                    if (attr.getAttribute(HTML.Tag.SPAN) != null) {
                        SimpleAttributeSet tempSet = new SimpleAttributeSet((AttributeSet) attr.getAttribute(HTML.Tag.SPAN));
                        tempSet.addAttributes(newFontSet);
                        newFontSet.addAttributes(tempSet);
                    }
                }

                // remove must not be null. For colour, size and face, the key is also removed from
                // the run's nested FONT set, and text-decoration from its nested SPAN set, which is
                // dropped once empty.
                java.util.Iterator it = remove.iterator();
                while(it.hasNext()) {
                    Object key = it.next();
                    if (key == HTML.Attribute.COLOR) {
                        if (attr.getAttribute(HTML.Tag.FONT) != null) {
                            ((SimpleAttributeSet)attr.getAttribute(HTML.Tag.FONT)).removeAttribute(HTML.Attribute.COLOR);
                        }
                    }
                    else if (key == HTML.Attribute.SIZE) {
                        if (attr.getAttribute(HTML.Tag.FONT) != null) {
                            ((SimpleAttributeSet)attr.getAttribute(HTML.Tag.FONT)).removeAttribute(HTML.Attribute.SIZE);
                        }
                    }
                    else if (key == HTML.Attribute.FACE) {
                        if (attr.getAttribute(HTML.Tag.FONT) != null) {
                            ((SimpleAttributeSet)attr.getAttribute(HTML.Tag.FONT)).removeAttribute(HTML.Attribute.FACE);
                        }
                    }
                    else if (key == CSS.Attribute.TEXT_DECORATION) {
                        if (attr.getAttribute(HTML.Tag.SPAN) != null) {
                            ((SimpleAttributeSet)attr.getAttribute(HTML.Tag.SPAN)).removeAttribute(CSS.Attribute.TEXT_DECORATION);
                            if (((AttributeSet)attr.getAttribute(HTML.Tag.SPAN)).getAttributeCount() == 0) {
                                attr.removeAttribute(HTML.Tag.SPAN);
                            }
                        }
                    }
                    // Besides the nested cleanup above, the key itself is always removed from the
                    // run's top level.
                    attr.removeAttribute(key);
                }
                // sas is merged last, so a key both listed in remove and present in s ends up with
                // the value from s.
                attr.addAttributes(sas);
                i = endOffset;
            }
            changes.end();
            fireChangedUpdate(changes);
            fireUndoableEditUpdate(new UndoableEditEvent(this, changes));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            writeUnlock();
        }
    }

    /**
     * Applies s to every paragraph from position through position plus range, choosing each
     * paragraph's tag name from s, the implied-paragraph rule or its current name, and drops any
     * CLASS attribute. Address markers are stripped from content children first. The whole pass is
     * one undoable CHANGE event under the write lock.
     */
    public void setParagraphStyle(int position, int range, AttributeSet s) {
        if (!isEditable()) return;
        try {
            writeLock();
            // The range end is clamped to the document length so getParagraphElement never
            // receives an offset past the content.
            int pos = Math.min(position + range, getLength());
            int start = getParagraphElement(position).getStartOffset();
            int length = Math.max(0, getParagraphElement(pos).getEndOffset() - start);
            DefaultDocumentEvent changes = new DefaultDocumentEvent(start, length, DocumentEvent.EventType.CHANGE);
            AttributeSet undoParaAttr = s.copyAttributes();
            // valid holds the end of the paragraph last handled and becomes the next value of i.
            int valid = Integer.MAX_VALUE;
            for (int i = start; i <= pos; ) {
                Element paragraph = getParagraphElement(i);

                // A paragraph carrying a white-space attribute is swapped for its parent, so the
                // style lands on the enclosing block instead.
                if (paragraph.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE) != null) {
                    paragraph = paragraph.getParentElement();
                }

                for (int r = 0; r < paragraph.getElementCount(); r++) {
                    if (paragraph.getElement(r).getName().equalsIgnoreCase("content")) {
                        Element content = paragraph.getElement(r);
                        if (content.getAttributes().getAttribute(HTML.Tag.ADDRESS) != null) {
                            MutableAttributeSet addressAttr = (MutableAttributeSet) content.getAttributes();
                            addressAttr.removeAttribute(HTML.Tag.ADDRESS);
                        }
                    }
                }

                // If the paragraph found ends where the previous one did, i is pushed one past
                // that end so the loop still advances rather than revisiting the same element.
                if (valid == paragraph.getEndOffset()) {
                    valid++;
                }
                else {
                    valid = paragraph.getEndOffset();
                }

                MutableAttributeSet attr = (MutableAttributeSet) paragraph.getAttributes();
                Object name = s.getAttribute(AttributeSet.NameAttribute);
                // An implied paragraph gets a real P name when s names no tag, so applying only
                // alignment to implied text turns it into a P.
                if ((paragraph.getName().equalsIgnoreCase("p-implied")) && name == null) {
                    name = HTML.Tag.P;
                }

                if (name == null) {
                    name = attr.getAttribute(AttributeSet.NameAttribute);
                }
                // Each paragraph gets its own non-replacing undo edit recorded before its
                // attributes change.
                changes.addEdit(new AttributeUndoableEdit(paragraph, undoParaAttr, false));

                attr.removeAttribute(HTML.Attribute.CLASS);
                // The name is removed before it is added so the paragraph ends with exactly one
                // NameAttribute value.
                attr.removeAttribute(AttributeSet.NameAttribute);
                attr.addAttribute(AttributeSet.NameAttribute, name);

                attr.addAttributes(s);
                i = valid;
            }
            changes.end();
            fireChangedUpdate(changes);
            fireUndoableEditUpdate(new UndoableEditEvent(this, changes));
        }
        catch (Exception e) {
            log.error("Caught exception while applying style attributes.", e);
        }
        finally {
            writeUnlock();
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    /**
     * Parses htmlText in at the parent's start offset, then deletes the original children. A leaf
     * parent throws; a null parent or null text does nothing.
     */
    public void setInnerHTML(Element parent, String htmlText) throws BadLocationException, IOException {
        if (!isEditable()) return;
        if (parent != null && parent.isLeaf()) {
            throw new IllegalArgumentException("Can not set inner HTML of a leaf");
        }
        else if (parent != null && htmlText != null) {
            int oldCount = parent.getElementCount();
            int insertPosition = parent.getStartOffset();
            insertHtml(parent, insertPosition, htmlText, true);
            // The old children now follow the inserted ones; remove them.
            if (parent.getElementCount() > oldCount) {
                // With two old children and three new ones the parent has five, so removal starts
                // at index 3 with count 2; if the count did not grow, the old children stay.
                removeChildElements(parent, parent.getElementCount() - oldCount, oldCount);
            }
        }
    }

    public void setOuterHTML(Element elem, String text) throws BadLocationException, IOException {
        if (!isEditable()) return;
        if (elem != null && elem.getParentElement() != null && text != null) {
            int oldStart = elem.getStartOffset();
            int oldEnd = elem.getEndOffset();
            int oldLength = getLength();
            // A branch element, or a leaf ending past the content or on a newline, asks the reader
            // for a trailing newline so the block structure stays closed.
            boolean lastElem = !elem.isLeaf();
            if (!lastElem && (oldEnd > oldLength || (getText(oldEnd-1,1)).charAt(0) == '\n')) {
                lastElem = true;
            }
            Element parent = elem.getParentElement();
            int oldCount = parent.getElementCount();

            insertHtml(parent, oldStart, text, lastElem);

            // diff is the inserted length, so the old element now starts at oldStart plus diff; an
            // element at 40 with 12 inserted characters is looked up at 52.
            int diff = getLength() - oldLength;
            if (oldCount != parent.getElementCount()) {
                int index = parent.getElementIndex(oldStart + diff);
                removeChildElements(parent, index, 1);
            }
        }
    }

    /**
     * Class objects filled lazily by loadClass on first use, shared by the reflective calls in
     * this class and its reader.
     */
    static Class elementClass;
    static Class htmlDocumentClass;
    static Class htmlReaderClass;

    /**
     * Calls HTMLDocument.removeElements(Element, int, int) through reflection; any failure is
     * logged and the children stay in place.
     */
    private void removeChildElements(Element parent, int index, int count) throws BadLocationException {
        try {
            // HTMLDocument.removeElements(Element elem, int index, int count)
            Class[] elementAndIntAndInt = {
                elementClass == null ? elementClass = loadClass("javax.swing.text.Element") : elementClass, Integer.TYPE, Integer.TYPE
            };
            Method removeElementsMethod = ReflectionUtils.findMethod((htmlDocumentClass == null ? htmlDocumentClass = loadClass("javax.swing.text.html.HTMLDocument") : htmlDocumentClass), "removeElements", elementAndIntAndInt);

            removeElementsMethod.invoke(this, parent, new Integer(index), new Integer(count));
        }
        catch(Exception e) {
            log.error("Failed to remove elements.", e);
        }
    }

    /**
     * Works out how far the reader must pop out of the element holding the character before the
     * insertion point and push down into parent, then parses htmlText with a reader set up for
     * that position and flushes it into the document.
     */
    private void insertHtml(Element parent, int insertPosition, String htmlText, boolean last) throws BadLocationException, IOException {
        if (parent != null && htmlText != null) {
            HTMLEditorKit.Parser parser = getParser();
            if (parser == null) {
                throw new IllegalStateException("No HTMLEditorKit.Parser");
            }

            // The element before the insertion point decides what must be closed, so the offset is
            // stepped back by one and clamped at zero.
            int pos = Math.max(0, insertPosition-1);
            Element charElement = getCharacterElement(pos);
            int popDepth = 0;
            int pushDepth = 0;

            Element e = parent;
            // pushDepth counts the ancestors climbed until one starts at or before pos; if parent
            // starts at 10 and pos is 9, climbing one level to a parent starting at 0 gives
            // pushDepth 1.
            if (parent.getStartOffset() > pos) {
                while(e != null && e.getStartOffset() > pos) {
                    e = e.getParentElement();
                    pushDepth++;
                }
                if (e == null) {
                    throw new BadLocationException("No common parent", insertPosition);
                }
            }

            // popDepth counts the levels from the character element up to the common ancestor;
            // content, paragraph, body gives 2, passed to the reader as 1.
            while (charElement != null && charElement != e) {
                popDepth++;
                charElement = charElement.getParentElement();
            }
            // If the common ancestor is not above the character element, nothing is parsed and the
            // call returns quietly.
            if (charElement != null) {
                HTMLEditorKit.ParserCallback callback = createParserCallback(insertPosition, popDepth-1, pushDepth, null, false, true, last);
                // The true argument tells the parser to ignore charset declarations in the
                // fragment.
                parser.parse(new StringReader(htmlText), callback, true);
                callback.flush();
            }
        }
    }

    /**
     * Every element-spec insertion, including what the HTML reader produces, is dropped while the
     * document is not editable.
     */
    protected void insert(int offset, DefaultStyledDocument.ElementSpec[] data) throws BadLocationException {
        if (isEditable()) super.insert(offset, data);
    }

    public void insertAfterEnd(Element elem, String htmlText) throws BadLocationException, IOException {
        if (!isEditable()) return;
        if (elem != null) {
            Element parent = elem.getParentElement();
            if (parent != null) {
                int pos = elem.getEndOffset();
                // An element ending past the content includes the final implicit newline, so the
                // insertion point steps back onto the real content.
                if (pos > getLength()) pos--;
                else if (elem.isLeaf() && (getText(pos-1,1)).charAt(0) == '\n') pos--;
                insertHtml(parent, pos, htmlText, false);
            }
        }
    }

    /**
     * These overrides add only the editable gate before delegating to HTMLDocument.
     */
    public void insertAfterStart(Element elem, String htmlText) throws BadLocationException, IOException {
        if (!isEditable()) return;
        super.insertAfterStart(elem, htmlText);
    }

    public void insertBeforeEnd(Element elem, String htmlText) throws BadLocationException, IOException {
        if (!isEditable()) return;
        super.insertBeforeEnd(elem, htmlText);
    }

    public void insertBeforeStart(Element elem, String htmlText) throws BadLocationException, IOException {
        if (!isEditable()) return;
        super.insertBeforeStart(elem, htmlText);
    }

    public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
        if (!isEditable()) return;
        super.setCharacterAttributes(offset, length, s, replace);
    }

    public void setParagraphAttributes(int offset, int length, AttributeSet s, boolean replace) {
        if (!isEditable()) return;
        super.setParagraphAttributes(offset, length, s, replace);
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (!isEditable()) return;
        // When the preceding character is a horizontal rule, the string is parsed as HTML into the
        // paragraph instead of being inserted as plain text, and a parse failure is only logged,
        // so the text is lost.
        if (getCharacterElement(offs-1).getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HR) {
            // Try to insert Html here.
            try {
                insertHtml(getParagraphElement(offs), offs, str, false);
            }
            catch(Exception e) {
                log.debug("Failed to insert after a HR.", e);
            }
        }
        else {
            super.insertString(offs, str, a);
        }
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (!isEditable()) return;
        // A removal whose end falls on a horizontal rule is skipped entirely, leaving the text
        // unchanged.
        if (getCharacterElement(offs + len).getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HR) {
            log.debug("Ignoring remove at hr start.");
        }
        else {
            super.remove(offs, len);
        }
    }

    protected void styleChanged(Style style) {
        // On the event dispatch thread only a change event for the whole document is fired.
        if(!javax.swing.SwingUtilities.isEventDispatchThread())
            super.styleChanged(style);
        else{
            try {
                writeLock();
                // The event spans offset 0 through the whole length, so every view refreshes, but
                // no element attributes are recomputed here.
                DefaultDocumentEvent changes =
                        new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
                changes.end();
                fireChangedUpdate(changes);
            } finally {
                writeUnlock();
            }
        }
    }

    public HTMLEditorKit.ParserCallback getReader(int pos) {
        // A URL stream description becomes the document base before reading, so relative
        // references in the content resolve against it.
        Object desc = getProperty(javax.swing.text.Document.StreamDescriptionProperty);
        if (desc instanceof URL) {
            setBase((URL)desc);
        }
        return new LorvoriaHTMLReader(this, pos);
    }

    /**
     * Used by insertHtml; every parse into this document goes through LorvoriaHTMLReader so the
     * custom tag handling applies.
     */
    public HTMLEditorKit.ParserCallback createParserCallback(int offset, int popDepth, int pushDepth, HTML.Tag insertTag, boolean insertInsertTag, boolean insertAfterImplied, boolean wantsTrailingNewline) {
        return new LorvoriaHTMLReader(this, offset, popDepth, pushDepth, insertTag, insertInsertTag, insertAfterImplied, wantsTrailingNewline);
    }

    /**
     * Returns whether the content at the given offset is editable, checking the
     * span's contenteditable attribute at and before the offset, then the
     * paragraph's.
     */
    protected boolean isContentEditableAt(int offset) {
        try {
            AttributeSet spanAttrs = (AttributeSet)getCharacterElement(offset).getAttributes().getAttribute(HTML.Tag.SPAN);
            if (spanAttrs != null && spanAttrs.getAttribute("contenteditable") != null) {
                // The Boolean string constructor yields true only for "true" ignoring case; any
                // other value, such as "yes", counts as not editable.
                return new Boolean(spanAttrs.getAttribute("contenteditable").toString()).booleanValue();
            }
            else {
                try {
                    // The character before the offset is checked too, so a caret just after an
                    // editable span still counts as inside it.
                    AttributeSet spanAttrs2 = (AttributeSet)getCharacterElement(offset-1).getAttributes().getAttribute(HTML.Tag.SPAN);
                    if (spanAttrs2 != null && spanAttrs2.getAttribute("contenteditable") != null) {
                        return new Boolean(spanAttrs2.getAttribute("contenteditable").toString()).booleanValue();
                    }
                }
                catch(Exception e) {
                    log.debug("Couldn't check character before position for contenteditable.");
                }

                // The paragraph's own attribute overrides the document default; any failure below
                // ends in false, treating the content as locked.
                boolean isAttributeUsed = isDefaultContentEditable();
                AttributeSet divAttrs = getParagraphElement(offset).getAttributes();
                if (divAttrs.getAttribute("contenteditable") != null) {
                    isAttributeUsed = new Boolean(divAttrs.getAttribute("contenteditable").toString()).booleanValue();
                }
                return isAttributeUsed;
            }
        }
        catch(Exception e) {
            log.debug("Couldn't check for contenteditable.", e);
            return false;
        }
    }

    /**
     * Checks every character run the range touches; with runs 0 to 4 and 4 to 9 and the range 2 to
     * 6, offsets 2 and 4 are checked, then 9 ends the loop with true.
     */
    protected boolean isContentEditableRange(int start, int end) {
        if (start == end) {
            return isContentEditableAt(start);
        }
        else {
            for (int i=start; i <=end; i=getCharacterElement(i).getEndOffset()) {
                // Reaching the end of the content counts as editable, so the remaining runs are
                // not checked.
                if (i >= getLength())
                    return true;
                Element elem = getCharacterElement(i);
                if (!isContentEditableAt(i))
                    {
                    return false;
                    }
            }
        }
        return true;
    }

    /**
     * Returns <code>true</code> if the content of the document is editable by default.
     */
    public boolean isDefaultContentEditable() {
        return this.defaultContentEditable;
    }

    public URL getBase() {
        URL url = super.getBase();

        // Falls back to the command handler's document base when no base is set.
        if (url == null) {
            // commandHandler must be non-null here, since it supplies the base whenever none has
            // been set on the document.
            url = commandHandler.getDocumentBase();
        }

        return url;
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, an unchecked Error, so the
     * inline cache expressions need no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Reader that adds behaviour to Swing's HTMLReader without changing
     * Swing's implementation.
     */
    public static class LorvoriaHTMLReader extends HTMLDocument.HTMLReader {
        /** The document this reader inserts into. */
        private final LorvoriaHTMLDocument outer;

        /**
         * Registers an action for each editor tool tag by its flag: 0 maps to a character action,
         * 1 to a block action and a block-level tag, any other value to a special action. thead,
         * tfoot and tbody are then registered as block tags.
         */
        private void registerCustomTags() {
            Map tools = outer.commandHandler.getEditorTools();
            for (java.util.Iterator iter = tools.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                EditorTag tag = (EditorTag) tools.get(key);
                HTML.Tag htmlTag = CustomTag.forName(tag.getTagName(),
                    tag.getFlag() == 1);
                HTMLDocument.HTMLReader.TagAction tagActionHandler;
                switch (tag.getFlag()) {
                    case 0:
                        tagActionHandler = new HTMLDocument.HTMLReader.CharacterAction();
                        break;
                    case 1:
                        tagActionHandler = new HTMLDocument.HTMLReader.BlockAction();
                        break;
                    default:
                        tagActionHandler = new HTMLDocument.HTMLReader.SpecialAction();
                        break;
                }

               registerTag(htmlTag, tagActionHandler);
            }

            // Register tables sections.
            registerTag(CustomTag.forName("thead", true), new HTMLDocument.HTMLReader.BlockAction());
            registerTag(CustomTag.forName("tfoot", true), new HTMLDocument.HTMLReader.BlockAction());
            registerTag(CustomTag.forName("tbody", true), new HTMLDocument.HTMLReader.BlockAction());
        }

        private HTMLDocument.HTMLReader.TagAction getTagAction(HTML.Tag tag) {
            try {
                // tagMap is read from the direct superclass, which is HTMLReader only when this
                // object is exactly an LorvoriaHTMLReader. On failure, null is returned.
                java.lang.reflect.Field tagMapField = ReflectionUtils.getAccessibleField(this.getClass().getSuperclass(), "tagMap");
                Object tagMap = tagMapField.get(this);
                return (HTMLDocument.HTMLReader.TagAction) ((Map) tagMap).get(tag);
            }
            catch(Exception e) {
                log.error("Failed to retrieve registered tag handler.", e);
                return null;
            }
        }

        /**
         * Registration order matters: getTagAction reads the stock MAP and AREA actions before
         * registerTag replaces them, so each wrapper delegates to the original. BASE handling is
         * added only for whole-document reads, not for insertion readers.
         */
        public LorvoriaHTMLReader(LorvoriaHTMLDocument doc, int offset) {
            doc.super(offset);
            outer = doc;

            registerTag(HTML.Tag.SPAN, new HTMLDocument.HTMLReader.CharacterAction());
            registerCustomTags();

            registerTag(HTML.Tag.MAP, new WrappingTagAction(this, getTagAction(HTML.Tag.MAP), true));
            registerTag(HTML.Tag.AREA, new WrappingTagAction(this, getTagAction(HTML.Tag.AREA), false));
            registerTag(HTML.Tag.BASE, new BaseTagAction(this));
        }

        public LorvoriaHTMLReader(LorvoriaHTMLDocument doc, int offset, int popDepth, int pushDepth, HTML.Tag insertTag, boolean insertInsertTag, boolean insertAfterImplied, boolean wantsTrailingNewline) {
            // The superclass is built with P as its insert tag, and the real insertTag and depths
            // are written into HTMLReader's private fields afterwards.
            doc.super(offset, popDepth, pushDepth, HTML.Tag.P);
            outer = doc;

            registerTag(HTML.Tag.SPAN, new HTMLDocument.HTMLReader.CharacterAction());
            registerCustomTags();

            registerTag(HTML.Tag.MAP, new WrappingTagAction(this, getTagAction(HTML.Tag.MAP), true));
            registerTag(HTML.Tag.AREA, new WrappingTagAction(this, getTagAction(HTML.Tag.AREA), false));

            // Sets HTMLReader's private insertion state by reflection.
            try {
                // A fresh parse buffer so the reflective state below starts with no pending
                // element specs.
                parseBuffer = new Vector();

                ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "insertTag").set(this, insertTag);
                if (insertTag != null)
                {
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "popDepth").setInt(this, popDepth);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "pushDepth").setInt(this, pushDepth);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "insertInsertTag").setBoolean(this, insertInsertTag);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "foundInsertTag").setBoolean(this, false);
                }
                else
                {
                    // Without an insert tag the reader behaves as if the tag was already found, so
                    // content is inserted from the first parsed element.
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "foundInsertTag").setBoolean(this, true);
                }
                // The insert-after-implied path rewrites depths and flags even when an insert tag
                // was set above, so its values win.
                if (insertAfterImplied)
                {
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "popDepth").setInt(this, popDepth);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "pushDepth").setInt(this, pushDepth);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "insertAfterImplied").setBoolean(this, true);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "foundInsertTag").setBoolean(this, false);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "midInsert").setBoolean(this, false);
                    ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "insertInsertTag").setBoolean(this, true);

                    // The field is looked up on the direct superclass, so this works only while
                    // the runtime class is LorvoriaHTMLReader itself.
                    ReflectionUtils.getAccessibleField(this.getClass().getSuperclass(), "wantsTrailingNewline").setBoolean(this, wantsTrailingNewline);
                }
                else
                {
                    java.lang.reflect.Field midInsertField = ReflectionUtils.getAccessibleField(htmlReaderClass == null ? htmlReaderClass = loadClass("javax.swing.text.html.HTMLDocument$HTMLReader") : htmlReaderClass, "midInsert");
                    // Mid-insert mode is chosen only for a non-empty document with no insert tag;
                    // then the end specs closing the current structure are generated by
                    // reflection.
                    boolean bBeginning = (doc.getLength() == 0);
                    boolean bOk = false;
                    bOk = (!bBeginning && (insertTag == null));
                    midInsertField.setBoolean(this, bOk);
                    if (bOk)
                    {
                        ReflectionUtils.invokeMethod(this, "generateEndsSpecsForMidInsert", new Object[] {});
                    }
                }
            }
            catch(Exception e) {
                // A failure leaves the reader with whatever state was set so far and is only
                // logged.
                log.error("Failed to set up HTMLReader.", e);
            }
        }

        /**
         * Nested FONT tags combine: an outer font with face Arial and an inner one with size 5
         * give a character FONT set holding both, instead of only the inner tag's values.
         */
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int p) {
            AttributeSet oldFontInfo = null;

            if (t == HTML.Tag.FONT) {
                // The enclosing font set is captured before the superclass call replaces the FONT
                // entry.
                oldFontInfo = (AttributeSet) charAttr.getAttribute(t);
            }

            super.handleStartTag(t, a, p);

            if (t == HTML.Tag.FONT) {
                SimpleAttributeSet fontInfo = new SimpleAttributeSet();

                if (oldFontInfo != null) {
                    fontInfo.addAttributes(oldFontInfo);
                }

                AttributeSet newFontInfo = (AttributeSet)charAttr.getAttribute(t);

                if (newFontInfo != null) {
                    fontInfo.addAttributes(newFontInfo);
                }

                charAttr.removeAttribute(t);
                charAttr.addAttribute(t, fontInfo);
            }
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int p) {
            // Simple SPAN tags are routed through the start and end handlers so spans take part in
            // the character attribute stack; one marked with ENDTAG closes the current span.
            if (t == HTML.Tag.SPAN) {
                if (a.getAttribute(HTML.Attribute.ENDTAG) != null) {
                    this.handleEndTag(t, p);
                } else {
                    this.handleStartTag(t, a, p);
                }
            } else {
                super.handleSimpleTag(t, a, p);
            }
        }

        protected void addContent(char[] data, int offset, int length, boolean generateImpliedPIfNecessary) {
            // Always generates an implied paragraph when necessary.
            super.addContent(data, offset, length, true);
        }

        /**
         * Adds a special element; after an HR or a comment the reader is marked
         * as having just seen a newline.
         *
         * @param t the tag
         * @param a the set of attributes associated with the tag
         */
        protected void addSpecialElement(HTML.Tag t, MutableAttributeSet a) {
            // After a horizontal rule or comment the reader is marked as having just seen a
            // newline; the field is looked up first so that, if the lookup fails, the catch block
            // still adds the element.
            if (t == HTML.Tag.HR || t == HTML.Tag.COMMENT) {
                try
                {
                    java.lang.reflect.Field lastWasNewlineField = ReflectionUtils.getAccessibleField(this.getClass(), "lastWasNewline");
                    super.addSpecialElement(t, a);
                    lastWasNewlineField.setBoolean(this, true);
                }
                catch(Exception e) {
                    log.debug("Caught exception while inserting HR.", e);
                    super.addSpecialElement(t, a);
                }
            }
            else {
                super.addSpecialElement(t, a);
            }
        }

        /**
         * Handles a BASE tag by resolving its href against the current document base and making
         * the result the new base.
         */
        static class BaseTagAction extends HTMLDocument.HTMLReader.TagAction {
            private final LorvoriaHTMLReader reader;

            BaseTagAction(LorvoriaHTMLReader reader) {
                reader.super();
                this.reader = reader;
            }

            public void start(HTML.Tag t, MutableAttributeSet a) {
                String href = (String) a.getAttribute(HTML.Attribute.HREF);

                if (href != null) {
                    try {
                        // getBase falls back to the command handler's base; a malformed href is
                        // ignored and leaves the base unchanged.
                        URL baseurl = new URL(reader.outer.getBase(), href);
                        reader.outer.setBase(baseurl);
                    }
                    catch(MalformedURLException m) { /* Ignore */ }
                }
            }
        }

        /**
         * Runs the stock action for the tag, then additionally opens a block for it or adds it as
         * a special element, so MAP and AREA end up as elements in the document.
         */
        static class WrappingTagAction extends HTMLDocument.HTMLReader.TagAction {
            private HTMLDocument.HTMLReader.TagAction delegate;
            private boolean block = false;
            private final LorvoriaHTMLReader reader;

            public WrappingTagAction(LorvoriaHTMLReader reader, HTMLDocument.HTMLReader.TagAction delegate, boolean block) {
                reader.super();
                this.reader = reader;
                this.delegate = delegate;
                this.block = block;
            }

            public void start(HTML.Tag t, MutableAttributeSet a) {
                delegate.start(t, a);
                if (block) reader.blockOpen(t, a);
                else reader.addSpecialElement(t, a);
            }

            /**
             * For block tags the block opened in start is closed after the stock end action runs.
             */
            public void end(HTML.Tag t) {
                delegate.end(t);
                if (block) reader.blockClose(t);
            }
        }
    }
}
