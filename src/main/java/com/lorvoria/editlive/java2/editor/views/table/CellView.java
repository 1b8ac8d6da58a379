/*
 * Lays out and paints one HTML table cell inside its table. setPropertiesFromAttributes reads cell
 * spacing, padding, vertical alignment, CSS width and background from the element. It then calls
 * updateInsets, which splits the spacing into margins for a TableStyleView helper and uses the
 * helper's border insets as the view's insets. Major-axis requirements reserve room for floating
 * content reported by RowParagraphView children and record it in extraSpan, which layoutMajorAxis
 * subtracts before aligning children. Painting fills the background, then draws the children, the
 * helper's borders and, for a selected cell, an outline; up/down navigation moves between cells
 * through a TableMap.
 */
package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.parser.CssLength;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;
import com.lorvoria.editlive.java2.editor.table2.TableMap;
import com.lorvoria.editlive.java2.editor.views.DecoratedBlockView;
import com.lorvoria.editlive.java2.editor.views.RowParagraphView;
import com.lorvoria.editlive.java2.editor.views.VisualNavigator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JTextPane;
import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * View for a table cell (TD or TH).
 */
public class CellView extends com.lorvoria.editlive.java2.editor.views.DecoratedBlockView {

    /**
     * The element for this table cell.
     */
    private Element cellElement;

    /**
     * The column for this table cell.
     */
    private int column = -1;

    /**
     * The row index for this table cell.
     */
    private int rowIndex = -1;

    /**
     * The table.
     */
    private TableView table = null;

    /**
     * The cell spacing as specified by the CELLSPACING attribute.
     */
    int cellSpacing = 0;

    /**
     * The cell padding as specified by the CELLPADDING attribute.
     */
    int cellPadding = 0;

    /**
     * float available to adjust span to compensate for floating elements.
     */
    private float extraSpan = 0;


    /**
     * Vertical alignment, one of the following: TOP, CENTER, BOTTOM.
     */
    private int verticalAlign = SwingConstants.CENTER;

    private Color background = null;

    /**
     * A temporary rectangle reused for every call to paint.
     */
    private Rectangle tempRect = new Rectangle();

    /**
     * The width from the CSS WIDTH attribute.
     */
    private CssLength width;

    /**
     * Construct a CellView for an Element.
     *
     * @param elem the Element that corresponds to the view.
     */
    public CellView(EditorCommandHandler ch, Element elem, int column) {
        // The column argument goes only to the superclass; the column field stays -1 until
        // setColumn is called.
        super(elem, column, null);
        cellElement = elem;
        // The helper is built after cellElement is assigned because it receives that element;
        // later steps reach it through getHelper.
        setHelper(new TableStyleView(ch, cellElement, this));
    }

    /**
     * Establish the properties from the attributes.  This is called
     * by the superclass whenever attributes are changed.
     */
    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();

        // The table is found as the grandparent view, a row inside a TableView; elsewhere it is
        // null and updateInsets keeps full spacing on the top and bottom.
        if ((getParent() != null) && (getParent().getParent() instanceof TableView)) {
            table = (TableView) getParent().getParent();
        } else {
            table = null;
        }

        // Get cell spacing.
        cellSpacing = 0;
        Object cellspacing = cellElement.getAttributes().getAttribute(HTML.Attribute.CELLSPACING);
        if (cellspacing != null) {
            try {
                // Parsed as a float and truncated, so "2.7" gives 2; an unparsable value leaves
                // the 0 set above.
                cellSpacing = (int) Float.parseFloat(cellspacing.toString());
            } catch (NumberFormatException nfe) {
            }
        }

        // Get cell padding.
        Object cellpadding = cellElement.getAttributes().getAttribute(HTML.Attribute.CELLPADDING);
        if (cellpadding != null) {
            try {
                cellPadding = (int) Float.parseFloat(cellpadding.toString());
            } catch (NumberFormatException nfe) {
            }
        }


        // Vertical align is a attribute of the style attribute CSS.Attribute.VERTICAL_ALIGN
        // Newer Java versions keep it as a CSS value object, whose text is the keyword.
        Object cssValign = getElement().getAttributes().getAttribute(CSS.Attribute.VERTICAL_ALIGN);
        // Lookup order is the CSS vertical-align value, then the cell's VALIGN attribute, then the
        // parent element's VALIGN.
        String valign = (cssValign != null) ? cssValign.toString() : null;
        if (valign == null) {
            valign = (String) getElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
        }
        if (valign == null) {
            // If attribute does not exist, look in parent
            valign = (String) getElement().getParentElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
        }

        // The comparisons are exact and case-sensitive: null, "middle" and any unknown keyword all
        // give CENTER.
        if ((valign == null) || valign.equals("middle")) {
            verticalAlign = SwingConstants.CENTER;
        } else if (valign.equals("bottom")) {
            verticalAlign = SwingConstants.BOTTOM;
        } else if (valign.equals("top")) {
            verticalAlign = SwingConstants.TOP;
        } else {
            verticalAlign = SwingConstants.CENTER;
        }

        AttributeSet as = getAttributes();
        // Kept for calculateMinorAxisRequirements, where a non-percentage width fixes the
        // preferred and maximum span.
        width = CssLength.parse(as.getAttribute(CSS.Attribute.WIDTH));

        background = ((HTMLDocument) getDocument()).getStyleSheet().getBackground(getAttributes());
        // Runs last because the insets depend on the cellSpacing and table values set above.
        updateInsets();
    }

    /**
     * Reloads the helper's border attributes and marks both axes as changed so the cell's layout
     * and borders are recomputed; RowView.invalidateCells calls this for each cell.
     */
    public void refresh() {
        getHelper().loadAttributes();
        super.preferenceChanged(null, true, true);
    }

    /**
     * Update the column.
     */
    public void setColumn(int col) {
        // The column is read by updateInsets and by RowView to pick this cell's column span and
        // offset.
        column = col;
    }

    /**
     * Fetch the column which this cell represents.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Update the rowIndex.
     */
    public void setRowIndex(int index) {
        rowIndex = index;
    }
    
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        // Space reserved in extraSpan for floats is withheld from the children. Example:
        // targetSpan 100 and extraSpan 20 give available 80; if the children total 50, CENTER
        // shifts every offset by 15, BOTTOM by 30 and TOP by 0.
        int available = (int) (targetSpan - extraSpan);
        super.layoutMajorAxis(available, axis, offsets, spans);
        int adjust = 0;
        int totalSpan = 0;
        int n = spans.length;
        for (int i = 0; i < n; i++) {
            totalSpan += spans[i];
        }
        // When the children already fill or overflow the available space, no shift is applied.
        if (totalSpan < available) {
            if (verticalAlign == SwingConstants.CENTER) {
                // Integer division rounds down, so an odd leftover leaves the extra unit below the
                // content.
                adjust = (available - totalSpan) / 2;
            } else if (verticalAlign == SwingConstants.BOTTOM) {
                adjust = available - totalSpan;
            }
        }
        if (adjust != 0) {
            for (int i = 0; i < n; i++) {
                offsets[i] += adjust;
            }
        }
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        // Insets are refreshed first so the superclass requirements include the current spacing
        // and borders.
        updateInsets();
        r = super.calculateMajorAxisRequirements(axis, r);
        float leftFloatHeight = 0f;
        float rightFloatHeight = 0f;
        int leftFloatWidth = 0;
        int rightFloatWidth = 0;
        View child;
        // For each child, the float heights still pending are reduced by that child's preferred
        // span; once a side's float height reaches zero, its accumulated float width is cleared. A
        // RowParagraphView can then start new floats, taking the larger height and adding its
        // width.
        for (int i=0; i<getViewCount(); i++) {
            child = getView(i);
            float span = child.getPreferredSpan(axis);
            leftFloatHeight = Math.max( 0f, leftFloatHeight - span );
            rightFloatHeight = Math.max( 0f, rightFloatHeight - span );
            if (leftFloatHeight == 0f) {
                leftFloatWidth = 0;
            }
            if (rightFloatHeight == 0f) {
                rightFloatWidth = 0;
            }
            if (child instanceof RowParagraphView) {
                RowParagraphView rpv = (RowParagraphView)child;
                leftFloatHeight = Math.max(leftFloatHeight, rpv.getLeftFloatHeight());
                leftFloatWidth += rpv.getLeftFloatWidth();
                rightFloatHeight = Math.max(rightFloatHeight, rpv.getRightFloatHeight());
                rightFloatWidth += rpv.getRightFloatWidth();
            }
        }
        extraSpan = 0;
        // Only one side is added: the left when it has width and is taller than the right,
        // otherwise the right when it has width. Example: left height 40 with width 30 and right
        // height 10 give extraSpan 40, added to minimum and preferred.
        if (leftFloatWidth > 0 && leftFloatHeight > rightFloatHeight) {
            extraSpan = leftFloatHeight;
            r.minimum += leftFloatHeight;
            r.preferred += leftFloatHeight;
        } else if (rightFloatWidth > 0) {
            extraSpan = rightFloatHeight;
            r.minimum += rightFloatHeight;
            r.preferred += rightFloatHeight;
        }
        // The maximum is left unbounded whatever the superclass computed.
        r.maximum = Integer.MAX_VALUE;
        return r;
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        updateInsets();
        r = super.calculateMinorAxisRequirements(axis, r);
        // The cell is made 2 units wider than its content prefers.
        r.preferred += 2;
        // A fixed width sets maximum and preferred to the larger of minimum and that width:
        // minimum 50 with width 120 gives 120, with width 30 gives 50.
        if (width != null && !width.isPercentage()) {
            r.maximum = (int) Math.max(r.minimum, width.getValue());
            r.preferred = r.maximum;
        } else {
            // The addition is done in long so that a maximum of Integer.MAX_VALUE stays capped
            // instead of wrapping negative.
            r.maximum = (int) Math.min(Integer.MAX_VALUE, ((long) r.maximum) + 2);
        }
        return r;
    }

    protected void updateInsets() {
        // Every side starts with the full cell spacing, and some sides are halved. Example:
        // spacing 10 in column 2 gives left 5 and right 10; in column 0 of a three-column table,
        // left 10 and right 5.
        int def = cellSpacing;
        int top = def;
        int left = def;
        int bottom = def;
        int right = def;
        if (getColumn() != 0) {
            left /= 2;
        } else {
            if (table != null && table.getColumnSpans() != null && getColumn() < table.getColumnSpans().length - 1) {
                right /= 2;
            }
        }
        // Top is halved unless the parent row is what table.getCell(0) returns; for that row,
        // bottom is halved unless it is also table.getCell(getCellCount() - 1). With no table, top
        // and bottom stay full.
        if (table != null && table.getCell(0) != getParent()) {
            top /= 2;
        } else {
            if (table != null && table.getCell((table.getCellCount() - 1)) != getParent()) {
                bottom /= 2;
            }
        }

        Insets in = new Insets(top, left, bottom, right);
        // The margin is handed to the helper, and the helper's border insets after the reload, not
        // the raw margins, become the view's insets, narrowed to short.
        getHelper().setMargin(in);
        getHelper().loadAttributes();
        in = getHelper().getBorderInsets();
        setInsets((short) in.top, (short) in.left, (short) in.bottom, (short) in.right);
    }

    public void paint(Graphics g, Shape a) {
        Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();

        int n = getViewCount();
        int x = alloc.x + getLeftInset();
        int y = alloc.y + getTopInset();
        Rectangle clip = g.getClipBounds();

        // The whole allocation, insets included, is filled before the children so they paint over
        // the background.
        if (background != null) {
            g.setColor(background);
            ((Graphics2D)g).fill(a);
        }

        for (int i = 0; i < n; i++) {
            View v = getView(i);
            tempRect.x = x + getOffset(X_AXIS, i);
            tempRect.y = y + getOffset(Y_AXIS, i);
            tempRect.width = getSpan(X_AXIS, i);
            tempRect.height = getSpan(Y_AXIS, i);
            // Children outside the clip are normally skipped to save painting work.
            if (tempRect.intersects(clip)) {
                paintChild(g, tempRect, i);
            } else {
                // A view with floating content may paint past the bottom of its
                // allocation, so one lying above the clip area can still reach into it.
                if (v instanceof RowParagraphView) {
                    RowParagraphView rpv = (RowParagraphView)v;
                    // The check is that the child's bottom edge lies above the clip's bottom edge.
                    if ((rpv.getLeftFloatHeight() > 0 || rpv.getRightFloatHeight() > 0) &&
                        tempRect.y + tempRect.height < clip.y + clip.height) {

                        paintChild(g, tempRect, i);
                    }
                }                
            }
        }
        // Borders are painted after the children so they lie on top of the cell content.
        getHelper().paint(g, a);
        // A cell selected by the table caret gets a 3-pixel outline in the caret color; the
        // previous stroke is restored so later painting is unaffected.
        if (((JTextPane) getContainer()).getCaret() instanceof TableSelectionCaret &&
                ((TableSelectionCaret) ((JTextPane) getContainer()).getCaret()).isCellSelected(cellElement)) {
            Graphics2D g2D = (Graphics2D) g;
            Stroke previousStroke = g2D.getStroke();
            g2D.setStroke(new BasicStroke(3f));
            g2D.setColor(((JTextPane) getContainer()).getCaretColor());
            g2D.draw(a);
            g2D.setStroke(previousStroke);
        }
    }

    /**
     * A weight of 1 on both axes lets the enclosing box stretch or shrink this cell.
     */
    public int getResizeWeight(int axis) {
        return 1;
    }

    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet)
                            throws BadLocationException {

        // Ordinary navigation is tried first; moving north to before this cell's start, or south
        // with a result of -1, means leaving the cell vertically.
        int nextPos = VisualNavigator.findNextVisualPosition(this, pos, b, a, direction, biasRet);

        if ((direction == SwingConstants.NORTH && nextPos < getStartOffset()) ||
                (direction == SwingConstants.SOUTH && nextPos == -1)) {
            // The next location is in a different cell, so move to the cell
            // above or below in the table.
            
            // Let's find the table the cell is in. Just go up checking to see if the
            // current parent is a <TABLE>.
            Element tableElement = getElement();
            // Walks up the elements to the nearest TABLE; without one, the ordinary result is
            // returned.
            while (tableElement != null) {
                Object tag = tableElement.getAttributes().getAttribute(AttributeSet.NameAttribute);
                if (tag == HTML.Tag.TABLE) {
                    break;
                }
                tableElement = tableElement.getParentElement();
            }
            
            if (tableElement != null) {
                TableMap tm = new TableMap(tableElement);
                Rectangle bounds = tm.getCellBounds(getElement());
                // The cell bounds' y and height are used as row position and row span, and x as
                // column. Up moves one row; down skips the whole span, so a two-row cell at row 3
                // moves to row 5, same column. With no cell there, the ordinary result is kept.
                int yDelta = direction == SwingConstants.NORTH ? -1 : Math.max(1, bounds.height);
                Element nextCell = tm.getCell(bounds.y + yDelta, bounds.x);
                if (nextCell != null) {
                    return nextCell.getStartOffset();
                }
            }
        }

        return nextPos;
    }
}
