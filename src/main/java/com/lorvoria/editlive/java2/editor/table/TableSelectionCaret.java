/*
 * Text caret for an HTML editor that can switch into a cell mode, in which a set of table cell
 * elements is selected instead of a range of text. Dragging with the left button calls
 * extendSelectionTo, which finds the table shared by the mark and the drag point and asks
 * TableEditor to gather the cells between them. In cell mode the normal caret and text highlight
 * are hidden. A left mouse press, or any key outside navigationKeys, returns the caret to text
 * mode. The caret adds itself as a key listener when installed and removes itself when
 * deinstalled. Entering and leaving cell mode each send an editor event to the command handler.
 */
package com.lorvoria.editlive.java2.editor.table;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.table2.TableEditor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class TableSelectionCaret extends DefaultCaret implements KeyListener {

    /**
     * selectedCells matters only while cellMode is true, and it is emptied when cell mode ends.
     */
    private boolean cellMode = false;
    private Collection selectedCells = new LinkedList();
    /**
     * Area repainted when the cell selection changes. updateSelectionBounds sets it to the whole
     * component.
     */
    private Rectangle selectionBounds = new Rectangle();
    private EditorCommandHandler commandHandler;
    /**
     * Key codes that keep cell mode when pressed. Any other key press returns the caret to text
     * mode.
     */
    private BitSet navigationKeys = new BitSet();

    public TableSelectionCaret(EditorCommandHandler commandHandler) {
        super();
        this.commandHandler = commandHandler;

        this.navigationKeys.set(KeyEvent.VK_BACK_SPACE);
        this.navigationKeys.set(KeyEvent.VK_DELETE);
        this.navigationKeys.set(KeyEvent.VK_RIGHT);
        this.navigationKeys.set(KeyEvent.VK_LEFT);
        this.navigationKeys.set(KeyEvent.VK_UP);
        this.navigationKeys.set(KeyEvent.VK_DOWN);
        this.navigationKeys.set(KeyEvent.VK_SHIFT);
        this.navigationKeys.set(KeyEvent.VK_CONTROL);
        this.navigationKeys.set(KeyEvent.VK_META);
        this.navigationKeys.set(KeyEvent.VK_ALT);
    }

    public boolean isCellSelected(Element cell) {
        if (!cellMode) {
            return false;
       } else {
            return selectedCells.contains(cell);
        }
    }

    /**
     * Returns the stored collection itself, not a copy.
     */
    public Collection getSelectedCells() {
        return selectedCells;
    }

    /**
     * Stores the caller's collection as given, so when cell mode ends the caller's collection is
     * cleared too.
     */
    public void setSelectedCells(Collection selectedCells) {
        this.selectedCells = selectedCells;
        setCellMode(true);
        updateSelectionBounds();
    }

    public boolean isCellMode() {
        return cellMode;
    }

    /**
     * Finds the table enclosing the caret's paragraph. Returns true only when some selected cell
     * starts at the table's start offset and some selected cell, possibly another one, ends at the
     * table's end offset.
     */
    public boolean isCaretInSelectedCell() {
        boolean sharesStart = false;
        boolean sharesEnd = false;
        if (isCellMode()) {
            Element table = findTable(((HTMLDocument) this.commandHandler.getEditorPane().getHTMLPane().getDocument()).getParagraphElement(
                    this.commandHandler.getEditorPane().getHTMLPane().getCaretPosition()));
            if (table != null) {
                for (Iterator iterator = this.getSelectedCells().iterator(); iterator.hasNext(); ) {
                    Element cell = (Element) iterator.next();
                    if (cell.getStartOffset() == table.getStartOffset())
                        sharesStart = true;
                    if (cell.getEndOffset() == table.getEndOffset())
                        sharesEnd = true;
                }
                if (sharesStart && sharesEnd)
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks up from the paragraph element at pos to the nearest TD or TH element. Returns null
     * when pos is not inside a cell.
     */
    private Element findCellAt(HTMLDocument doc, int pos) {
        Element cell = doc.getParagraphElement(pos);
        Object d = cell.getAttributes().getAttribute(AttributeSet.NameAttribute);
        while (cell != null && (d != HTML.Tag.TD) && (d != HTML.Tag.TH)) {
            cell = cell.getParentElement();
            if (cell != null) {
                d = cell.getAttributes().getAttribute(AttributeSet.NameAttribute);
            }
        }
        return cell;
    }

    /**
     * Walks up in the same way as findCellAt, starting from the given element. If the element is
     * itself a cell, it is returned unchanged.
     */
    private Element findCellOf(Element element) {
        Element cell = element;
        Object d = cell.getAttributes().getAttribute(AttributeSet.NameAttribute);
        while (cell != null && (d != HTML.Tag.TD) && (d != HTML.Tag.TH)) {
            cell = cell.getParentElement();
            if (cell != null) {
                d = cell.getAttributes().getAttribute(AttributeSet.NameAttribute);
            }
        }
        return cell;
    }

    /**
     * Returns the element itself if it is a table, otherwise its nearest table ancestor, or null
     * if there is none.
     */
    public Element findTable(Element element) {
        Element table = element;
        while (table != null && table.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TABLE) {
            table = table.getParentElement();
        }
        return table;
    }

    /**
     * Does nothing if the mode is unchanged. cellMode is assigned before the two visibility calls,
     * because their overrides read it. Entering cell mode therefore hides both the caret and the
     * highlight, while leaving it shows them again.
     */
    public void setCellMode(boolean b) {
        if (b != cellMode) {
            getComponent().repaint(this.selectionBounds);
            if (!b) {
                selectedCells.clear();
            }
            cellMode = b;
            this.setSelectionVisible(!b);
            this.setVisible(!b);
            if (b) {
                this.commandHandler.dispatchEvent(new com.lorvoria.editlive.common.EditorEvent(this, 196, null, -1));
            } else {
                // On leaving cell mode, the dot moves to the mark, so no text selection is left
                // over from the drag.
                this.setDot(this.getMark());
                this.commandHandler.dispatchEvent(new com.lorvoria.editlive.common.EditorEvent(this, 195, null, -1));
            }
        }
    }

    /**
     * In cell mode the text caret stays hidden whatever value is passed.
     */
    public void setVisible(boolean caretVisible) {
        if (!isCellMode()) {
            super.setVisible(caretVisible);
        } else {
            super.setVisible(false);
        }
    }

    public void setSelectionVisible(boolean b) {
        if (!isCellMode()) {
            super.setSelectionVisible(b);
        } else {
            super.setSelectionVisible(false);
        }
    }

    /**
     * Extends the table cell selection while dragging with the left mouse button.
     */
    public void mouseDragged(MouseEvent e) {
        if (!e.isConsumed() && SwingUtilities.isLeftMouseButton(e)) {
            // Determine selection end
            Point point = e.getPoint();
            Position.Bias[] b = new Position.Bias[1];
            // A negative offset means the point does not map to the text, and the drag is ignored.
            // The default text drag runs only if extendSelectionTo left the caret in text mode.
            int selectionEnd = getComponent().getUI().viewToModel(getComponent(), point, b);

            if (selectionEnd >= 0) {
                extendSelectionTo(selectionEnd);
                if (!cellMode)
                   super.mouseDragged(e);
            }
        }
    }

    /**
     * Works only while a text selection exists (dot differs from mark). The drag end moves outward
     * through nested tables until it lies in the mark's table. If that fails, the mark side moves
     * outward until it lies in the drag end's table. For example, with the mark in an outer cell
     * and the drag end inside a table nested in another outer cell, the drag end becomes that
     * other outer cell.
     */
    public void extendSelectionTo(int selectionEnd) {
        if (getDot() != getMark()) {
            HTMLDocument doc = (HTMLDocument) getComponent().getDocument();

            Element currCell = findCellAt(doc, selectionEnd);
            Element currTable = null;
            Element startCell = findCellAt(doc, getMark());
            Element startTable = null;

            if (currCell != null) {
                currTable = findTable(currCell);
                startTable = findTable(startCell);
                // first find nearest common ancestor table
                while (startTable != currTable && currCell != null) {
                    currCell = findCellOf(currTable);
                    currTable = findTable(currCell);
                }

                // if no ancestor table, use top level startCell as start
                // and current selectionEnd as end.
                if (currCell == null) {
                    currCell = findCellAt(doc, selectionEnd);
                    currTable = findTable(currCell);
                    while (startTable != currTable && startCell != null) {
                        startCell = findCellOf(startTable);
                        startTable = findTable(startCell);
                    }
                }

                // Two different cells in the same table start a cell selection. If both ends are
                // in the same cell, the caret goes back to ordinary text selection.
                if (currCell != null && startCell != null && currCell != startCell) {
                    this.selectedCells.clear();
                    TableEditor.collectSpannedCells(selectedCells, currCell, startCell);
                    this.setCellMode(true);
                    updateSelectionBounds();
                } else if (startCell != null) {
                    this.setCellMode(false);
                }
            }
            // When the drag end is outside every table but the mark is in a cell, only the mark's
            // cell is selected.
            if (currCell == null && startCell != null) {
                this.selectedCells.clear();
                this.selectedCells.add(startCell);
                this.setCellMode(true);
                updateSelectionBounds();
            }
        }
    }


    /**
     * Repaints the whole component, and only when at least one cell is selected.
     */
    private void updateSelectionBounds() {
        if (this.selectedCells.size() > 0) {
            this.selectionBounds.setBounds(0, 0, getComponent().getWidth(), getComponent().getHeight());
            getComponent().repaint(this.selectionBounds);
        }
    }

    /**
     * Selects a word when double clicked.
     *
     * @param e - mouse click event.
     */
    public void mouseClicked(MouseEvent e) {
        if (!e.isConsumed() && SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
            new LorvoriaEditorKit.SelectWordAction().actionPerformed(new ActionEvent(getComponent(),
                    ActionEvent.ACTION_PERFORMED,
                    null, e.getWhen(), e.getModifiers()));
        } else {
            super.mouseClicked(e);
        }
    }

    public void mousePressed(MouseEvent e) {
        // A left press returns to text mode. The exception is when
        // EditorCommandHandler.isMrjRuntime is set and Control is held, in which case cell mode is
        // kept.
        if (SwingUtilities.isLeftMouseButton(e) && (!EditorCommandHandler.isMrjRuntime || !e.isControlDown())) {
            setCellMode(false);
        }
        super.mousePressed(e);
    }

    public void deinstall(JTextComponent c) {
        c.removeKeyListener(this);
        super.deinstall(c);
    }

    /**
     * The key listener is added together with installing the caret and removed in deinstall, so
     * key presses reach keyPressed only while this caret is installed.
     */
    public void install(JTextComponent c) {
        c.addKeyListener(this);
        super.install(c);
    }

    // KeyListener

    public void keyPressed(KeyEvent e) {
        // Navigation and modifier keys such as arrows, Shift or Backspace keep the cell selection.
        // Any other key ends it.
        if (!this.navigationKeys.get(e.getKeyCode()))
            setCellMode(false);
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }


}
