/*
 * Caret that keeps a list of selection names together with the tags of the highlights it painted
 * for them. Setting the dot, clicking to position the caret and selectAndScroll all call
 * replaceSelection first. That strips every stored highlight from the component's highlighter and
 * empties the name list, so getSelectionPainter falls back to the empty painter.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.caret;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Highlighter;
import javax.swing.text.Position;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlCaret extends DefaultCaret {

    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.XMLCaret");

    /**
     * Each name is added by addSelection at most once. getSelections hands out this same list, so
     * callers see later changes.
     */
    private List selections = new LinkedList();

    /**
     * Highlighter tags kept so that replaceSelection removes exactly the highlights this caret
     * added.
     */
    private List highlights = new LinkedList();

    /**
     * Left empty so that moving the caret never scrolls the component to keep the caret in view.
     */
    protected void adjustVisibility(Rectangle nloc) {
    }

    protected void moveCaret(MouseEvent e) {
        Point pt = new Point(e.getX(), e.getY());
        Position.Bias[] biasRet = new Position.Bias[1];
        int pos = getComponent().getUI().viewToModel(getComponent(), pt, biasRet);
        // A negative offset means the point maps to no model position, so the drag is ignored. The
        // bias array is filled but never read.
        if (pos >= 0) {
            moveDot(pos);
        }
    }

    protected void positionCaret(MouseEvent e) {
        replaceSelection(null);
        super.positionCaret(e);
    }

    public void selectAndScroll(String selection,int start, int end) {
        this.replaceSelection(null);
        this.addSelection(selection, start, end);

        try {
            getComponent().scrollRectToVisible(getComponent().getUI().modelToView(getComponent(),start));
        } catch (BadLocationException ble) {
            //failed to scroll to the selection
            LOG.debug("Failed to scroll to selection.", ble);
        }
    }

    public void clearSelection() {
        this.replaceSelection(null);
    }

    public void addSelection(String selection, int start, int end) {
        if (!this.selections.contains(selection))
            this.selections.add(selection);
        try {
            // A highlight is added on every call, even when the name is already listed. With
            // invalid offsets the name stays recorded without a highlight.
            highlights.add(getComponent().getHighlighter().addHighlight(start, end, XmlHighlighter.SELECTION_PAINTER));
        } catch (BadLocationException ble) {
            LOG.debug("Failed to highlight the selection.", ble);
        }
    }

    public void setDot(int offset) {
        this.replaceSelection(null);
        super.setDot(offset);
    }

    protected void replaceSelection(String opName) {
        // clear old selections
        for (Iterator it = highlights.iterator(); it.hasNext();) {
            Object tag = it.next();
            getComponent().getHighlighter().removeHighlight(tag);
            it.remove();
        }
        this.selections.clear();
        if (opName != null) selections.add(opName);
    }

     public List getSelections() {
        return selections;
    }

    // get the selection painter for this caret
    protected Highlighter.HighlightPainter getSelectionPainter()
    {
        if (getSelections().size() == 0)
        {
            return XmlHighlighter.EMPTY_PAINTER;
        }
        return  XmlHighlighter.SELECTION_PAINTER;
    }

    public boolean isVisible() {
        return false;
    }

}
