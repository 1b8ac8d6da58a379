package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.views.VisualNavigator;
import com.lorvoria.editlive.java2.editor.views.ZeroSpanView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * View for a table row.  Cells are laid out using the column spans and
 * offsets of the enclosing TableView, and the row keeps a bitset of the
 * columns it occupies.
 */
public class RowView extends BlockView {

    /**
     * A mask of the columns that this row occupies.
     */
    private BitSet columnMask = new BitSet();

    /**
     * The start column used when sizing cells that span several rows.
     */
    private int startColumn = 0;

    /**
     * Extra space set for this row by a cell spanning onto it.
     */
    private int extraSpace = 0;

    /**
     * The background color of the row,
     */
    private Color background;

    /**
     * True if the table is updating and this row is being spaned down upon.
     */
    private boolean updating = false;

    /**
     * Construct a RowView for the given Element.
     *
     * @param elem The element that this view is responsible for
     */
    public RowView(Element elem) {
        this(elem, View.X_AXIS);
    }

    /**
     * Construct a RowView for the given element.
     *
     * @param elem The element that this view contains
     * @param axis The axis that is used by this view, can be either
     * Y_AXIS or X_AXIS.
     */
    public RowView(Element elem, int axis) {
        super(elem, axis);
    }

    /**
     * Tells all the table cells in this row to reload their styles, then
     * invalidates this row so it is laid out again.
     */
    public void invalidateCells() {
        notifyCells(this);
        super.preferenceChanged(null, true, true);
    }

    /**
     * Descends through non-cell views so that cells nested inside wrappers are refreshed too.
     */
    private void notifyCells(View parent) {
        for (int i = 0; i < parent.getViewCount(); i++) {
            if (parent.getView(i) instanceof CellView) {
                ((CellView) parent.getView(i)).refresh();
            } else {
                notifyCells(parent.getView(i));
            }
        }
    }

    /**
     * Set the start column used when sizing cells that span several rows.
     */
    public void setStartColumn(int column) {
        this.startColumn = column;
    }

    /**
     * A cell that is spanning upon this row is reporting extra space that is
     * needed for laying the row out.
     */
    public void setExtraSpace(int extraSpace) {
        this.extraSpace = extraSpace;
    }

    /**
     * Report the extra space set for this row.
     */
    public int getExtraSpace() {
        return extraSpace;
    }

    /**
     * Report whether the given column is marked as occupied by this row.
     */
    public boolean isColumnMarked(int gridPoint) {
        return columnMask.get(gridPoint);
    }

    /**
     * Mark a column as occupied by this row.
     */
    public void markColumn(int gridPoint) {
        columnMask.set(gridPoint);
    }

    /**
     * Clear all the columns marked as occupied by this row.
     */
    public void clearColumns() {
        // Replaced with a new BitSet rather than cleared in place.
        columnMask = new BitSet();
    }

    // Invalidates the table layout when the children of a row in a table change.
    public void replace(int offset, int length, View[] views) {
        super.replace(offset, length, views);
        // Only a row whose direct parent is a TableView invalidates the table layout.
        if (getParent() instanceof TableView) {
            getTable().invalidateLayout();
        }
    }

    /**
     * Cells are placed at the table's column offsets, and each spans the sum of the column widths
     * it covers. Columns beyond the last are ignored. With columnSpans {50,60,70}, a cell at
     * column 1 with colspan 3 spans 60+70=130. A custom-tag child gets the total width of the
     * cells inside it but keeps its offset. Other views are left as passed in.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        int count = getViewCount();
        int[] columnSpans = getTable().getColumnSpans();
        int[] columnOffsets = getTable().getColumnOffsets();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            if (v instanceof CellView) {
                CellView cell = (CellView) v;
                int column = cell.getColumn();
                int colspan = TableView.getColspan(cell);
                spans[i] = columnSpans[column];
                offsets[i] = columnOffsets[column];
                if (colspan > 1) {
                    int n = columnSpans.length;
                    for (int j = 1; j < colspan; j++) {
                        if (column + j < n) {
                            spans[i] += columnSpans[column + j];
                        }
                    }
                }
            } else {
                if (v.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute) instanceof CustomTag) {
                    spans[i] = sumSpans(v, columnSpans, columnOffsets);
                }
            }
        }
    }

    private int sumSpans(View v, int[] columnSpans, int[] columnOffsets) {
        int total = 0;
        for (int i = 0; i < v.getViewCount(); i++) {
            View child = v.getView(i);
            if (child instanceof CellView) {
                CellView cell = (CellView) child;
                int column = cell.getColumn();
                int colspan = TableView.getColspan(cell);
                total += columnSpans[column];
                if (colspan > 1) {
                    int n = columnSpans.length;
                    for (int j = 1; j < colspan; j++) {
                        if (column + j < n) {
                            total += columnSpans[column + j];
                        }
                    }
                }
            } else if (v.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute) instanceof CustomTag) {
                total += sumSpans(child, columnSpans, columnOffsets);                
            }
        }
        return total;
    }

    /**
     * Return the enclosing table of the row.
     */
    private TableView getTable() {
        // Climbs past intermediate views to the nearest TableView; returns null if there is none.
        View view = getParent();
        while (view != null && !(view instanceof TableView)) {
            view = view.getParent();
        }
        return (TableView)view;
    }

    /**
     * Adjust the span of each view for the rowspan (if needed).
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        // A cell spanning several rows is given spanWidth from startColumn up to
        // startColumn+rowspan-1, capped at the table's last cell index. For example, startColumn
        // 2, rowspan 3 and cellCount 4 give spanWidth(2, 3).
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);
        int count = getViewCount();
        TableView table = getTable();
        for (int i = 0; i < count; i++) {
            int rowspan = TableView.getRowspan(getView(i));
            if (rowspan > 1) {
                spans[i] = table.spanWidth(startColumn, Math.min(startColumn + rowspan-1, table.getCellCount()-1));
            }
        }
    }
    
    public float getMinimumSpan(int axis) {
        float span;
        // Only a row directly inside a TableView takes the table's minimum; any other placement
        // uses the block minimum.
        if (axis == View.X_AXIS && getParent() instanceof TableView) {
            TableView table = getTable();
            span = table.getTableRequirements().minimum;
        } else {
            span = super.getMinimumSpan(axis);
        }
        return span;
    }

    public float getMaximumSpan(int axis) {
        float span;
        if (axis == View.X_AXIS) {
            span = 2147483600L;
        } else {
            span = super.getMaximumSpan(axis);
        }
        return span;
    }

    /**
     * Every row reports the table's preferred width, so all rows share one width.
     */
    public float getPreferredSpan(int axis) {
        float span;
        if (axis == View.X_AXIS) {
            TableView table = getTable();
            span = table.getTableRequirements().preferred;
        } else {            
            span = super.getPreferredSpan(axis);
        }
        return span;
    }

    /**
     * Cells with rowspan > 1 affect only the maximum, so a tall spanning cell does not force this
     * single row's minimum or preferred height. Sums are kept in long, and a new SizeRequirements
     * is centred at 0.5.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        long min = 0;
        long pref = 0;
        long max = 0;

        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            if (TableView.getRowspan(v) > 1) {
                max = Math.max((int) v.getMaximumSpan(axis), max);
            } else {
                min = Math.max((int) v.getMinimumSpan(axis), min);
                pref = Math.max((int) v.getPreferredSpan(axis), pref);
                max = Math.max((int) v.getMaximumSpan(axis), max);
            }
        }

        if (r == null) {
            r = new SizeRequirements();
            r.alignment = 0.5f;
        }

        r.preferred = (int) pref;
        r.minimum = (int) min;
        r.maximum = (int) max;
        return r;
    }

    /**
     * Only while updating, and only for height changes, the table child at index startColumn-1 is
     * notified if it is a RowView.
     */
    public void preferenceChanged(View child, boolean width, boolean height) {
        super.preferenceChanged(child, width, height);

        // While updating, pass a height change on to the preceding row view
        // of the table.
        if (updating && height) {
            TableView table = getTable();
            for (int i = startColumn - 1; i >= 0; i--) {
                View v = table.getView(startColumn-1);
                if (v != null) {
                    if (v instanceof RowView) {
                        v.preferenceChanged(null, false, true);
                    }
                    return;
                }
            }
        }
    }

    public int getResizeWeight(int axis) {
        return 1;
    }

    public void paint(Graphics g, Shape a) {
        if (background != null) {
            g.setColor(background);
            ((Graphics2D)g).fill(a);
        }
        super.paint(g, a);
    }

    /**
     * Returns the first child whose allocation contains the point, and leaves r set to that
     * child's allocation. Returns null when no child contains it.
     */
    public View getViewAtPoint(int x, int y, Rectangle r) {
        int count = getViewCount();
        for (int i = 0; i < count; i++) {
            Rectangle rect = (Rectangle) getChildAllocation(i, r);
            if (rect.contains(x,y)) {
                childAllocation(i, r);
                return getView(i);
            }
        }
        return null;
    }

    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet)
                                                throws BadLocationException {
        return VisualNavigator.findNextVisualPosition(this, pos, b, a, direction, biasRet);
    }

    /**
     * TD/TH children are given views directly only until the first nested cell has been collected.
     * After that, every cell found by addCells is appended after the direct views. For example,
     * TD, FORM(TD,TD), TD gives TD1 followed by the three collected cells, and FORM gets no view
     * of its own. A child containing no cells gets a ZeroSpanView.
     */
    protected void loadChildren(ViewFactory viewFactory) {
        if (viewFactory == null) {
            return;
        }
        Element e = getElement();
        int n = e.getElementCount();
        if (n > 0) {
            View[] added = new View[n];
            List cells = new LinkedList();
            int nadded = 0;

            // Cells met before any nested cells are collected are added directly;
            // other children contribute their nested cells, or a zero span view.
            for (int i = 0; i < e.getElementCount(); i++) {
                Element child = e.getElement(i);
                if (cells.size() == 0) {
                    Object o = child.getAttributes().getAttribute(AttributeSet.NameAttribute);
                    if ((o == HTML.Tag.TD) || (o == HTML.Tag.TH)) {
                        added[nadded++] = viewFactory.create(child);
                        continue;
                    }
                }
                if (!addCells(viewFactory, child, cells)) {
                    added[nadded++] = new ZeroSpanView(child);
                }
            }
            // The array is rebuilt when nested cells were collected or when some children produced
            // no view of their own.
            if (cells.size() > 0 || nadded < n) {
                View[] newAdded = new View[cells.size()+nadded];
                System.arraycopy(added, 0, newAdded, 0, nadded);
                added = newAdded;
                Iterator iter = cells.iterator();
                while (iter.hasNext()) {
                    added[nadded++] = (View) iter.next();
                }
                replace(0, 0, added);
            } else {
                replace(0, 0, added);
            }
        }
    }

    /**
     * Returns true if a TD or TH was found at any depth. The search does not descend into a cell
     * once it is found.
     */
    protected boolean addCells(ViewFactory viewFactory, Element e, List r) {
        boolean added = false;
        Object name = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
        if ((name == HTML.Tag.TD) || (name == HTML.Tag.TH)) {
            r.add(viewFactory.create(e));
            added = true;
        } else {
            for (int i = 0; i < e.getElementCount(); i++) {
                boolean f = addCells(viewFactory, e.getElement(i), r);
                added = added || f;
            }
        }
        return added;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        StyleSheet ss = ((HTMLDocument) getDocument()).getStyleSheet();
        AttributeSet a = ss.getViewAttributes(this);
        // Painted beneath the children in paint; null means no fill.
        background = ss.getBackground(a);
    }
}
