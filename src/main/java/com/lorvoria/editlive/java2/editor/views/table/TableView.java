/*
 * Lays out an HTML table as a Swing text view. Child views are flattened into one list of rows,
 * and each cell is given a grid column that respects colspan and rowspan. Per-column size
 * requirements are then built from the cells. Size queries sum column requirements on the minor
 * axis and row heights on the major axis. Both layout passes run the shared distributeLayout
 * routine through two AxisLayout adapters. The grid state (childViews, columnRequirements,
 * columnSpans, columnOffsets) is rebuilt lazily by buildGrid whenever invalidateLayout has cleared
 * layoutValid, which replace, forwardUpdate and refreshLayout all do.
 */
package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.parser.CssLength;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.views.BorderPainter;
import com.lorvoria.editlive.java2.editor.views.VisualNavigator;
import com.lorvoria.editlive.java2.editor.views.ZeroSpanView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableView extends BlockView {
	
	/**
	 * Shared logger; here it only records a cellspacing value that cannot be parsed as an integer.
	 */
	public static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.views.ETableView");
	
	// upper bounds for colspan and rowspan as defined by the HTML table model
	private static final int MAX_COLSPAN = 1000;
	
	private static final int MAX_ROWSPAN = 65534;
	
	/**
	 * Style-sheet view attributes for this table, set in setPropertiesFromAttributes; stays null
	 * when no style sheet is available.
	 */
	private AttributeSet viewAttributes = null;
	
	/**
	 * False until buildGrid has collected rows and assigned columns; cleared by invalidateLayout
	 * so the next size or layout call rebuilds the grid.
	 */
	private boolean layoutValid = false;
	
	/**
	 * Flattened list built by collectCells in document order; its indices are the row indices used
	 * by getCell, RowAxis, spanWidth and the row loops.
	 */
	private Vector childViews;

	/**
	 * Grid width, taken as the largest column + colspan over all cells; it sizes every per-column
	 * array.
	 */
	private int columnCount = 0;

	/**
	 * One entry per grid column, reset and refilled by computeColumnRequirements and read by
	 * ColumnAxis during layout.
	 */
	private SizeRequirements[] columnRequirements;
	
	/**
	 * Copy of the last minor-axis requirements after any width attribute was applied, exposed
	 * through getTableRequirements.
	 */
	private SizeRequirements tableRequirements;
	
	private boolean hasPixelWidth = false;
	
	/**
	 * True when any cell has a rowspan above 1; when false, computeRowSpans skips the extra-height
	 * pass and leaves extraSpans null.
	 */
	private boolean hasRowspan = false;
	
	RowAxis rowAxis = new RowAxis();
	
	ColumnAxis columnAxis = new ColumnAxis();
	
	/**
	 * Column widths, allocated in buildGrid with one slot per column and filled by
	 * distributeLayout through ColumnAxis in layoutMinorAxis.
	 */
	int[] columnSpans;
	
	/**
	 * Column start positions, filled together with columnSpans.
	 */
	int[] columnOffsets;
	
	/**
	 * Sum of the percentage values of cell CSS widths, accumulated in assignCells and reset in
	 * buildGrid.
	 */
	float totalFixedWidth = 0;
	
	/**
	 * TableStyleView created in the constructor; it supplies the insets applied in buildGrid and
	 * draws the border in paint.
	 */
	private BorderPainter border;
	
	private Color background = null;

	/**
	 * Gap reported by both axis adapters as spacing before and after each item; replaced by a
	 * numeric cellspacing attribute.
	 */
	private int cellSpacing = 2;
	
	private Rectangle allocation;
	
	/**
	 * Horizontal alignment read from the align attribute: 0 for left or missing, 0.5 for center, 1
	 * for right.
	 */
	private float alignment = 0;

	/**
	 * The border painter is given a reference back to this view, and the view is then registered
	 * with the command handler.
	 */
	public TableView(EditorCommandHandler handler, Element e, int axis) {
		super(e, axis);
		
		childViews = new Vector();
		tableRequirements = new SizeRequirements();
		border = new TableStyleView(handler, e, this);
		handler.registerEditor(this);
	}

	/**
	 * Reads style-sheet attributes first, then the element's own align attribute, and finishes by
	 * reloading the border. A cellspacing that is not an integer is only logged, so the earlier
	 * value (2 by default) stays in effect.
	 */
	public void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();
		StyleSheet styleSheet = getStyleSheet();
		if (styleSheet != null) {
			viewAttributes = styleSheet.getViewAttributes(TableView.this);
			background = styleSheet.getBackground(viewAttributes);
			if (viewAttributes.getAttribute(HTML.Attribute.CELLSPACING) != null) {
				try {
					cellSpacing = Integer.parseInt(viewAttributes.getAttribute(HTML.Attribute.CELLSPACING).toString());
				}
				catch (NumberFormatException nfe) {
					log.debug("Could not parse cell spacing: " + viewAttributes.getAttribute(HTML.Attribute.CELLSPACING));
				}
			}
		}
		// String.valueOf turns a missing attribute into the text "null", which matches neither
		// case and so falls through to left alignment without a null check.
		String align = String.valueOf(getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN));
		if (align.equalsIgnoreCase("center")) {
			alignment = 0.5f;
		}
		else if (align.equalsIgnoreCase("right")) {
			alignment = 1.0f;
		}
		else {
			alignment = 0.0f;
		}
		border.loadAttributes();
	}
	
	 
	/**
	 * Axis 0 (horizontal) answers from the align attribute; every other axis defers to BlockView.
	 */
	public float getAlignment(int axis) {		
		if (axis == 0) {
			return alignment;
		}
		else {
			return super.getAlignment(axis);
		}	
	}
	
	/**
	 * Reloads border attributes and asks each row to invalidate its cells. It then marks the grid
	 * invalid and reports a preference change in both directions, so the parent queries sizes
	 * again and buildGrid runs.
	 */
	public void refreshLayout(){
		border.loadAttributes();
		for (int cellIndex = 0; cellIndex < getCellCount(); cellIndex++) {
			if (getView(cellIndex) instanceof RowView) {
				getCell(cellIndex).invalidateCells();
			}
		}
		invalidateLayout();
		super.preferenceChanged(null, true, true);
	}

	/**
	 * Casts the document to HTMLDocument; a document of any other type makes this throw.
	 */
	protected StyleSheet getStyleSheet() {
		return ((HTMLDocument)getDocument()).getStyleSheet();
	}
	
	/**
	 * Attributes are read again on every attach, so the style sheet of the new hierarchy applies.
	 */
	public void setParent(View parent) {
		super.setParent(parent);
		setPropertiesFromAttributes();
	}

	/**
	 * Sums column minimums and preferreds in long accumulators and casts them to int. The maximum
	 * equals the preferred, so the table does not stretch beyond it. A CSS width is checked before
	 * the HTML width attribute. Example: columns {min 20, pref 50} and {min 30, pref 70} give min
	 * 50, pref 120, max 120. A width of 200px then sets all three to 200.
	 */
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		buildGrid();
		computeColumnRequirements(axis);
		if (r == null) {
			r = new SizeRequirements();
		}
		long minSpan = 0;
		long prefSpan = 0;
		for (int i = 0; i < columnRequirements.length; i++) {
			minSpan += columnRequirements[i].minimum;
			prefSpan += columnRequirements[i].preferred;
		}
		r.minimum = (int) minSpan;
		r.preferred = (int) prefSpan;
		r.maximum = (int) prefSpan;
		
		// check css attributes for span
		AttributeSet attributes = getAttributes();
		if (attributes.getAttribute(CSS.Attribute.WIDTH) != null) {
			applyCssSize(r, CssLength.parse(attributes.getAttribute(CSS.Attribute.WIDTH)), axis);
		}
		else if (attributes.getAttribute(HTML.Attribute.WIDTH) != null) {
			applyCssSize(r, CssLength.parseString(attributes.getAttribute(HTML.Attribute.WIDTH).toString()), axis);
		}
		
		// Saved before the alignment is set, so getTableRequirements reflects the sizes only.
		tableRequirements.minimum = r.minimum;
		tableRequirements.preferred = r.preferred;
		tableRequirements.maximum = r.maximum;
		
		if (attributes.getAttribute(HTML.Attribute.ALIGN) != null) {
			String align = attributes.getAttribute(HTML.Attribute.ALIGN).toString();
			if (align.equalsIgnoreCase("center")) {
				r.alignment = 0.5f;
			}
			else if (align.equalsIgnoreCase("right")) {
				r.alignment = 1.0f;
			}
			else {
				r.alignment = 0.0f;
			}
		}
		else {
			r.alignment = 0.0f;
		}
		
		return r;
	}
	
	/**
	 * Adds the RowAxis span of every entry in the row list. That span is the row's preferred
	 * height plus any extra share from rowspan cells. Because RowAxis reports its minimum as the
	 * preferred span, the two sums are computed the same way. computeRowSpans must run first,
	 * since getPreferredSpan reads the extraSpans it fills.
	 */
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		buildGrid();
		rowAxis.computeRowSpans();
		if (r == null) {
			r = new SizeRequirements();
		}
		int minSpan = 0;
		int prefSpan = 0;
		for (int cellCount = 0; cellCount < childViews.size(); cellCount++) {
			rowAxis.setIndex(cellCount);
			prefSpan += rowAxis.getPreferredSpan(-1);
			minSpan += rowAxis.getMinimumSpan(-1);
		}
		r.minimum = minSpan;
		r.preferred = prefSpan;
		r.maximum = prefSpan;
		
		// check css attributes for span
		AttributeSet attributes = getAttributes();
		if (attributes.getAttribute(CSS.Attribute.HEIGHT) != null) {
			applyCssSize(r, CssLength.parse(attributes.getAttribute(CSS.Attribute.HEIGHT).toString()), axis);
		}
		else if (attributes.getAttribute(HTML.Attribute.HEIGHT) != null) {
			applyCssSize(r, CssLength.parseString(attributes.getAttribute(HTML.Attribute.HEIGHT).toString()), axis);
		}
		
		return r;
	}
	
	/**
	 * Null and percentage lengths leave the natural sizes alone. A fixed length below the content
	 * minimum cannot shrink the table, so preferred and maximum are pulled down to the minimum.
	 * Example: with min 80, a width of 50 gives 80/80/80, while a width of 300 gives 300/300/300.
	 */
	protected void applyCssSize(SizeRequirements r, CssLength size, int axis) {
		if (size == null) {
			return;
		}
		if (size.isPercentage()) {
			// ignore - we want natural min/pref
		}
		else {
			if (size.getValue() < r.minimum) {
				r.preferred = r.minimum; // start at min
				r.maximum = r.minimum;
			}
			else {
				r.minimum = (int) size.getValue();
				r.preferred = (int) size.getValue();
				r.maximum = (int) size.getValue();
			}
		}
	}
	
	/**
	 * Works in two passes. Single-column cells raise each column's minimum and preferred to the
	 * largest cell value and lower its maximum to the smallest cell maximum. Cells with colspan
	 * above 1 are distributed only afterwards, so they are weighed against the finished
	 * single-column values.
	 */
	private void computeColumnRequirements(int axis) {
		buildGrid();
		for (int j = 0; j < columnRequirements.length; j++) {
			// Reset on every call because the same SizeRequirements objects persist until
			// buildGrid replaces them.
			columnRequirements[j].minimum = 0;
			columnRequirements[j].preferred = 0;
			columnRequirements[j].maximum = Integer.MAX_VALUE;
		}
		boolean expandColumns = false;
		for (int i = 0; i < childViews.size(); i++) {
			RowView row = getCell(i);
			if (row != null) {
				for(int j = 0; j < row.getViewCount(); j++) {
					if (row.getView(j) instanceof CellView) {
						CellView cell = (CellView) row.getView(j);
						int col = cell.getColumn();
						int colspan = getColspan(cell);
						if (colspan == 1) {
							SizeRequirements req = columnRequirements[col];
							req.minimum = (int) Math.max(cell.getMinimumSpan(axis), req.minimum);
							req.preferred = (int) Math.max(cell.getPreferredSpan(axis), req.preferred);
							req.maximum = (int) Math.min(cell.getMaximumSpan(axis), req.maximum);
						}
						else {
							expandColumns = true;
							int endCol = col + (colspan-1);
						}
					}
				}
			}
		}
		
		// spanning cells are distributed over their columns in a second pass
		if (expandColumns) {
			for (int i = 0; i < childViews.size(); i++) {
				RowView row = getCell(i);
				if (row != null) {
					for(int j = 0; j < row.getViewCount(); j++) {
						if (row.getView(j) instanceof CellView) {
							CellView cell = (CellView) row.getView(j);
							int col = cell.getColumn();
							int colspan = getColspan(cell);
							if (colspan > 1) {
								distributeSpan(axis, cell, col, colspan);
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Compares the spanning cell's minimum and preferred with the sums over the columns it covers.
	 * When the cell needs more, calculateTiledPositions shares its size over those columns by
	 * their own requirements; the last array receives each column's share. Each column is raised
	 * to at least its share, and columns that already exceed it keep their values.
	 */
	protected void distributeSpan(int axis, CellView cell, int col, int colspan) {
		int minWidth = (int) cell.getMinimumSpan(axis);
		int prefWidth = (int) cell.getPreferredSpan(axis);
		int minSpan = 0;
		int prefSpan = 0;
		for (int i = col; i < (colspan + col); i++) {
			SizeRequirements req = columnRequirements[i];
			minSpan += req.minimum;
			prefSpan += req.preferred;
		}
		
		if (minWidth > minSpan) {
			SizeRequirements[] spans = new SizeRequirements[colspan];
			for (int i = 0; i < spans.length; i++) {
				spans[i] = columnRequirements[i + col];
			}
			int[] offsets = new int[spans.length];
			int[] positions = new int[spans.length];
			SizeRequirements.calculateTiledPositions(minWidth, null, spans, offsets, positions);
			for (int i = 0; i < spans.length; i++) {
				SizeRequirements req = spans[i];
				// Raising the minimum can overtake preferred and maximum, so both are pushed up to
				// keep minimum <= preferred <= maximum.
				req.minimum = Math.max(positions[i], req.minimum);
				req.preferred = Math.max(req.minimum, req.preferred);
				req.maximum = Math.max(req.preferred, req.maximum);
			}
		}
		
		if (prefWidth > prefSpan) {
			SizeRequirements[] spans = new SizeRequirements[colspan];
			for (int i = 0; i < spans.length; i++) {
				spans[i] = columnRequirements[i + col];
			}
			int[] offsets = new int[spans.length];
			int[] positions = new int[spans.length];
			SizeRequirements.calculateTiledPositions(prefWidth, null, spans, offsets, positions);
			for (int i = 0; i < spans.length; i++) {
				SizeRequirements req = spans[i];
				req.preferred = Math.max(positions[i], req.preferred);
				req.maximum = Math.max(req.preferred, req.maximum);
			}
		}
		
	}

	/**
	 * Walks children depth-first. Each RowView is appended, its column marks are cleared, and both
	 * its start column and extraSpace are set to its position in the list. Children whose element
	 * name is a CustomTag are descended into, so their rows join the same flat list. Any other
	 * child is appended as it is. Returns the next index, which equals the list size when the list
	 * starts empty.
	 */
	private int collectCells(View view, int index, Collection c) {
		for (int i = 0; i < view.getViewCount(); i++) {
			View childView = view.getView(i);
			if (childView instanceof RowView) {
				RowView row = (RowView) childView;
				c.add(row);
				row.clearColumns();
				row.setStartColumn(c.size()-1);
				row.setExtraSpace(index);
				index++;
			}
			else {
				Object tagName = childView.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
				if (tagName instanceof CustomTag) {
					index = collectCells(childView, index, c);
				} else {
					c.add(childView);
					index++;
				}
			}				
		}
		
		return index;
	}
	
	/**
	 * Border attributes are reloaded on every call, but the grid is rebuilt only when layoutValid
	 * is false. All rows are collected first, clearing their marks, and columns are then assigned
	 * row by row from the top. Marks that a rowspan cell writes into lower rows therefore survive
	 * until those rows are processed.
	 */
	protected void buildGrid() {
		border.loadAttributes();
		if (!layoutValid) {
			border.loadAttributes();
			Insets insets = border.getBorderInsets();
			// Border insets become the view insets, narrowed to short as setInsets requires.
			setInsets((short) insets.top, (short) insets.left, (short) insets.bottom, (short) insets.right);
			childViews.removeAllElements();
			hasRowspan = false;
			hasPixelWidth = false;
			collectCells(TableView.this, 0, childViews);
			columnCount = 0;
			totalFixedWidth = 0;
			for (int rowIndex = 0; rowIndex < childViews.size(); rowIndex++) {
				RowView row = getCell(rowIndex);
				assignCells(rowIndex, row, row);
			}
			
			columnSpans = new int[columnCount];
			columnOffsets = new int[columnCount];
			// New column requirements start at minimum and preferred 0, with the maximum at
			// Integer.MAX_VALUE.
			columnRequirements = new SizeRequirements[columnCount];
			for (int k = 0; k < columnCount; k++) {
				columnRequirements[k] = new SizeRequirements();
				columnRequirements[k].maximum = Integer.MAX_VALUE;
			}
			layoutValid = true;
		}
	}

	/**
	 * Puts each cell in the first column not yet marked in the current row; a mark may come from
	 * an earlier cell in this row or from a rowspan cell above. It then marks colspan columns in
	 * each of the rowspan rows starting here. Example: row 0 holds A (rowspan 2) and B. A takes
	 * column 0 and marks it in rows 0 and 1, and B takes column 1. Row 1's first cell then lands
	 * in column 1.
	 */
	private void assignCells(int rowIndex, RowView currentRow, View view) {
		for (int i = 0; view != null && (i < view.getViewCount()); i++) {
			View childView = view.getView(i);
			
			if (childView instanceof CellView) {
				CellView cell = (CellView) childView;
				AttributeSet currentAttributes = cell.getAttributes();
				if (currentAttributes.getAttribute(CSS.Attribute.WIDTH) != null) {
					CssLength length = CssLength.parse(currentAttributes.getAttribute(CSS.Attribute.WIDTH));
					if (length != null && length.isPercentage()) {
						hasPixelWidth = true;
						totalFixedWidth += length.getValue();
					}
				}
				int col = 0;
				// Column marks include this row's earlier cells, so cells fill the row from left
				// to right.
				while (currentRow.isColumnMarked(col)) {
					col++;
				}
				int colspan = getColspan(cell);
				int rowspan = getRowspan(cell);
				if (rowspan > 1) {
					hasRowspan = true;
				}
				cell.setColumn(col);
				cell.setRowIndex(i);
				// Rows covered by a multi-row cell are flagged as updating; a missing row below
				// the end is skipped, so a rowspan past the last row marks nothing further.
				boolean setRowUpdate = rowspan > 1;
				for (int k = 0; k < rowspan; k++) {
					RowView currentTableRow = getCell(rowIndex + k);
					if (currentTableRow != null) {
						if (setRowUpdate)
							currentTableRow.setUpdating(true);
						for (int j = 0; j < colspan; j++) {
							currentTableRow.markColumn(col+j);
						}
					}
				}
				columnCount = Math.max(columnCount, col+colspan);
			}
			else {
				// Wrappers whose element name is a CustomTag are searched for cells as if their
				// children sat in the row itself.
				Object tagName = childView.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
				if (tagName instanceof CustomTag) {
					assignCells(rowIndex, currentRow, childView);
				}
			}
		}
	}

	/**
	 * Returns null for an index past the end and for entries that are not rows, which collectCells
	 * may add; callers check for null.
	 */
	public RowView getCell(int index) {
		if (index < childViews.size()) {
			View view = (View) childViews.get(index);
			if (view instanceof RowView) {
				return (RowView) view;
			}
		}
		return null;

	}

	public int[] getColumnSpans() {
		return columnSpans;
	}

	public int[] getColumnOffsets() {
		return columnOffsets;
	}

	public int getCellCount() {
		return childViews.size();
	}

	public SizeRequirements getTableRequirements() {
		return tableRequirements;
	}

	/**
	 * Measures along Y from the top of the first row to the bottom of the last, using each row's
	 * extraSpace as the child index. Example: offsets 0, 22 and 44 with spans of 20 give, for rows
	 * 0 to 2, 44 - 0 + 20 = 64, so the gaps in between are included. Returns 0 if either index
	 * does not resolve to a row.
	 */
	public int spanWidth(int firstRowIndex, int lastRowIndex) {
		RowView rowView = getCell(firstRowIndex);
		RowView lastCell = getCell(lastRowIndex);
		if (rowView != null && lastCell != null) {
			int startIndex = rowView.getExtraSpace();
			int endIndex = lastCell.getExtraSpace();
			return (getOffset(Y_AXIS, endIndex)
			          - getOffset(Y_AXIS, startIndex))
			      + getSpan(Y_AXIS, endIndex);
		}
		return 0;
	}

	/**
	 * A missing or non-numeric colspan gives 1, and a parsed value is clamped to the range
	 * 1..MAX_COLSPAN. Example: "0" gives 1 and "5000" gives 1000.
	 */
	public static int getColspan(View cell) {
	    AttributeSet a = cell.getElement().getAttributes();

	    if (a.isDefined(HTML.Attribute.COLSPAN)) {
	    	String s = (String) a.getAttribute(HTML.Attribute.COLSPAN);
	    	if (s != null) {
	    		try {
	    			return clampSpan(Integer.parseInt(s), MAX_COLSPAN);
		    	}
	    		catch (NumberFormatException e) {
		    		 // do nothing
		    	}
	    	}
	    }
	    return 1;
	}

	/**
	 * Same rules as getColspan, with MAX_ROWSPAN as the upper bound.
	 */
	public static int getRowspan(View cell) {
	    AttributeSet a = cell.getElement().getAttributes();

	    if (a.isDefined(HTML.Attribute.ROWSPAN)) {
	    	String s = (String) a.getAttribute(HTML.Attribute.ROWSPAN);
	    	if (s != null) {
	    		try {
	    			return clampSpan(Integer.parseInt(s), MAX_ROWSPAN);
		    	}
	    		catch (NumberFormatException e) {
		    		 // do nothing
		    	}
	    	}
	    }
	    return 1;
	}
	
	/**
	 * Values below 1, including negatives, become 1, and anything above max becomes max.
	 */
	private static int clampSpan(int span, int max) {
		if (span < 1) {
			return 1;
		}
		return Math.min(span, max);
	}
	
	/**
	 * Rebuilds the grid if needed, notifies each row that the axis changed, and computes column
	 * positions into columnOffsets and columnSpans. Only then does BoxView lay out the rows across
	 * the minor axis, so the column arrays are filled before super runs.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		buildGrid();
		int rowCount = getCellCount();
		for (int rowCounter = 0; rowCounter < rowCount; rowCounter++) {
			RowView row = getCell(rowCounter);
			if (row != null) {
				row.layoutChanged(axis);
			}
		}
		columnAxis.setStorage(columnOffsets, columnSpans, targetSpan);
		distributeLayout(columnAxis, targetSpan);
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);
	}

	/**
	 * Rows are written straight into BoxView's offsets and spans arrays through RowAxis; super is
	 * not called, so these values are the final row layout.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		this.rowAxis.setStorage(offsets, spans);
		distributeLayout(rowAxis, targetSpan);
	}

	/**
	 * Any change to the children makes the grid stale.
	 */
	public void replace(int offset, int length, View[] views) {
		super.replace(offset, length, views);
		invalidateLayout();
	}

	public void invalidateLayout() {
		layoutValid = false;
	}

	/**
	 * After forwarding the change, marks the grid invalid and repaints the area covered by the
	 * allocation. A shape that is not a Rectangle is reduced to its bounding box.
	 */
	protected void forwardUpdate(
		DocumentEvent.ElementChange ec,
		DocumentEvent e,
		Shape a,
		ViewFactory f) {
		super.forwardUpdate(ec, e, a, f);
		invalidateLayout();
		// repaint only the changed portion
		if (a != null) {
			Component host = getContainer();
			if (host != null) {
				Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
				host.repaint(alloc.x, alloc.y, alloc.width, alloc.height);
			}
		}
	}

	/**
	 * Runs in two passes over the items selected through the AxisLayout cursor. Pass one gives
	 * each item its preferred span and totals the minimum, preferred and maximum spans. Pass two
	 * lays the items out end to end from 0 and spreads the difference between the target and the
	 * preferred total by a weight.
	 */
	protected void distributeLayout(AxisLayout layout, int targetSpan) {
		long minSpan = 0;
		long maxSpan = 0;
		long finalSpan = 0;
		int previousSpacing = 0;
		int spacing = 0;
		int numRows = layout.getCount();
		int viewCounter = 0;

		// distribute the rows based on preferred size
		for (viewCounter = 0; viewCounter < numRows; viewCounter++) {
			layout.setIndex(viewCounter);
			int lastSpacing = previousSpacing;
			layout.setOffset(Math.max(lastSpacing, (int) layout.getSpacing()));
			if (layout.getOffset() != 0) {
				layout.setOffset(layout.getOffset() - lastSpacing);
				spacing += layout.getOffset();
			}
			layout.setSpan((int)layout.getPreferredSpan(targetSpan));
			finalSpan += layout.getSpan();
			minSpan += layout.getMinimumSpan(targetSpan);
			maxSpan += layout.getMaximumSpan(targetSpan);
			previousSpacing = (int) layout.getSpacingAfter();
		}
		// fix up any space needed to get to preferred cell layout size
		long adjustment = targetSpan - finalSpan;
		float adjustmentWeight = 0;
		if (adjustment != 0) {
			float availableSpan = (adjustment > 0)
					? (float) (maxSpan - finalSpan)
					: (finalSpan - minSpan);
			adjustmentWeight = (float) adjustment / availableSpan;
			adjustmentWeight = Math.max(Math.min(adjustmentWeight, 1.0f), -1.0f);
		}
		int offset = 0;
		// Example: target 300, two columns with preferred 100 and maxima 200 and 150. The weight
		// is 100/150 ≈ 0.667, so the growths are 66.67 → 67 and 33.33 → 33. The spans become 167
		// and 133 at offsets 0 and 167. Offsets here are contiguous, with no spacing gap between
		// items.
		for (viewCounter = 0; viewCounter < numRows; viewCounter++) {
			layout.setIndex(viewCounter);
			layout.setOffset(offset);
			float colspan = (adjustmentWeight > 0) 
				? ((int)layout.getMaximumSpan(targetSpan) - layout.getSpan()) 
				: (layout.getSpan() - ((int)layout.getMinimumSpan(targetSpan)));
			colspan *= adjustmentWeight;
			int cspan;
			// A fractional result is rounded half away from zero and a whole one is kept. Example:
			// 2.5 becomes 3, 2.0 stays 2, and -2.5 becomes -3.
			if ((int) (colspan * 10) % 10 != 0) {
				cspan = (int) (colspan + (colspan < 0 ? -0.5f : 0.5f));
			}
			else {
				cspan = (int) colspan;
			}
			// The new span is capped at the item's maximum. The offset is summed in long and
			// clamped to Integer.MAX_VALUE, so huge maxima cannot wrap it negative.
			layout.setSpan((int) Math.min((layout.getSpan() + cspan), layout.getMaximumSpan(targetSpan)));
			offset = (int) Math.min(((long)offset) + layout.getSpan(), Integer.MAX_VALUE);
		}

	}
	

	/**
	 * Adapter that lets distributeLayout place the flat row list. Offsets and spans go into arrays
	 * supplied by BoxView, at the row's extraSpace slot. Minimum, preferred and maximum are all
	 * the same value, so the adjustment term in distributeLayout is always zero and every row
	 * keeps exactly its preferred height plus its rowspan share.
	 */
	class RowAxis implements AxisLayout {
		
		private int index;

		private int[] offsets;

		private int[] spans;

		/**
		 * Extra height each row needs so that rowspan cells fit; null when no cell spans rows.
		 */
		private int[] extraSpans;
		
		void computeRowSpans() {
			if (hasRowspan) {
				int rowCount = childViews.size();
				extraSpans = new int[rowCount];
				for (int i = 0; i < rowCount; i++) {
					RowView currentRow = getCell(i);
					if (currentRow != null) {
						int cellCount = currentRow.getViewCount();
						for (int j = 0; j < cellCount; j++) {
							View cell = currentRow.getView(j);
							int rowspan = getRowspan(cell);
							if (rowspan > 1) {
								distributeRowSpan((int)cell.getPreferredSpan(View.Y_AXIS), rowspan, i);
							}
						}
					}
				}
			}
			else {
				extraSpans = null;
			}
		}
		
		/**
		 * Clamps rowspan to the rows that remain. If the cell's preferred height exceeds the
		 * spanned rows' combined preferred height, the shortfall is split evenly and the remainder
		 * goes to the first row. Each row keeps the larger of this share and any earlier
		 * requirement. Example: a 100-high cell over three rows totalling 71 leaves 29, giving 11,
		 * 9 and 9.
		 */
		void distributeRowSpan(int pref, int rowspan, int row) {
			// clamp rowspan
			if ((row + rowspan) > getCount()) {
				rowspan = getCount() - row;
				if (rowspan < 1) {
					return;
				}
			}
			int currentPref = 0;
			for (int i = 0; i < rowspan; i++) {
				View rowView = (View) childViews.get(row + i);
				currentPref += rowView.getPreferredSpan(Y_AXIS);
			}
			if (pref > currentPref) {
				
				int spanToDistribute = pref - currentPref;
				int spanPerRow = spanToDistribute / rowspan;
				extraSpans[row] = Math.max(
						extraSpans[row], 
						spanPerRow + (spanToDistribute - (rowspan * spanPerRow)));
				for (int i = 1; i < rowspan; i++) {
					extraSpans[row + i] = Math.max(
							extraSpans[row + i], 
							spanPerRow);
				}
			}
			
		}

		void setStorage(int[] offsets, int[] spans) {
			this.offsets = offsets;
			this.spans = spans;
		}

		/**
		 * A row uses its extraSpace slot. Any other entry is found by an identity search, which
		 * stops at the first position holding the same view.
		 */
		public void setOffset(int offset) {
			RowView currentRow = getCell(index);
			if (currentRow != null) {
				offsets[currentRow.getExtraSpace()] = offset;
			}
            else {
                // not a row view, so the position of the child itself is used as the index
                if (childViews.size() > index) {
                    View childView = (View) childViews.get(index);
                    int j = 0;
                    for (j = 0; j < childViews.size(); j++) {
                        if (childViews.get(j) == childView) {
                            break;
                        }
                    }
                    offsets[j] = offset;
                }
            }
		}

		public int getOffset() {
			RowView currentRow = getCell(index);
			if (currentRow != null) {
				return offsets[currentRow.getExtraSpace()];
			}
            else if (childViews.size() > index) {
                View childView = (View) childViews.get(index);
                int j = 0;
                for (j = 0; j < childViews.size(); j++) {
                    if (childViews.get(j) == childView) {
                        break;
                    }
                }
                return offsets[j];
            }
			return 0;
		}

		public void setSpan(int span) {
			RowView currentRow = getCell(index);
			if (currentRow != null) {
				spans[currentRow.getExtraSpace()] = span;
			}
            else {
                if (childViews.size() > index) {
                    View childView = (View) childViews.get(index);
                    int j = 0;
                    for (j = 0; j < childViews.size(); j++) {
                        if (childViews.get(j) == childView) {
                            break;
                        }
                    }
                    spans[j] = span;
                }
			}
		}

		public int getSpan() {
			RowView currentRow = getCell(index);
			if (currentRow != null) {
				return spans[currentRow.getExtraSpace()];
			}
            else {
                if (childViews.size() > index) {
                    View childView = (View) childViews.get(index);
                    int j = 0;
                    for (j = 0; j < childViews.size(); j++) {
                        if (childViews.get(j) == childView) {
                            break;
                        }
                    }
                    return spans[j];
                }
			}
			return 0;
		}

		public int getCount() {
			return childViews.size();
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Minimum and maximum equal the preferred span, so rows neither stretch nor shrink.
		 */
		public float getMinimumSpan(float span) {
			return getPreferredSpan(span);
		}

		/**
		 * Measures the entry along this table's own axis and adds its rowspan share when
		 * extraSpans exists.
		 */
		public float getPreferredSpan(float span) {
			View cell = (View) childViews.get(index);
			if (cell != null) {
				int extraRowSpan = (extraSpans != null)
			        ? extraSpans[index]
			        : 0;
				return cell.getPreferredSpan(getAxis()) + extraRowSpan;
			}
			return 0;
		}

		public float getMaximumSpan(float span) {
			return getPreferredSpan(span);
		}

		public float getSpacing() {
			return cellSpacing;
		}

		public float getSpacingAfter() {
			return cellSpacing;
		}
	}

	/**
	 * Adapter over columnRequirements for distributeLayout; offsets and spans are written into the
	 * arrays handed to setStorage, which are columnOffsets and columnSpans.
	 */
	class ColumnAxis implements AxisLayout {
		private int columnIndex;

		private int[] offsets;

		private int[] spans;
		
		/**
		 * Width each column derives from cells with a percentage CSS width; 0 means no such cell
		 * covers the column.
		 */
		private int[] minWidths;
		
		/**
		 * For each cell with a percentage width, divides resolve(axis) by the colspan and rounds
		 * by adding 0.5. Each covered column keeps the largest result. Example: 150 over colspan 2
		 * gives 75 per column. Columns beyond the array are skipped.
		 */
		private void computeMinWidths(int axis) {
			minWidths = new int[columnRequirements.length];
			int rowCount = childViews.size();
			for (int i = 0; i < rowCount; i++) {
				RowView with = getCell(i);
				if (with != null) {
					int cellCount = with.getViewCount();
					for (int j = 0; j < cellCount; j++) {
						View cellView = with.getView(j);
						if (cellView instanceof CellView) {
							CellView cell = (CellView) cellView;
							int col = cell.getColumn();
							int colspan = getColspan(cell);
							CssLength length = CssLength.parse(cellView.getAttributes().getAttribute(CSS.Attribute.WIDTH));
							if (length != null && length.isPercentage()) {
								float availableWidth = length.resolve(axis);
								if (totalFixedWidth > 100) {
									float compress = availableWidth / totalFixedWidth;
								}
								int width = (int) ((length.resolve(axis) / colspan) + 0.5f);
								for (int k = 0; k < colspan; k++) {
									if ((col + k) < minWidths.length) {
										minWidths[col+k] = Math.max(minWidths[col+k], width);
									}
								}
							}
						}
					}
				}
			}
		}

		
		/**
		 * minWidths is recomputed on every call, so each column layout sees the current cell
		 * widths.
		 */
		void setStorage(int[] offsets, int[] spans, int axis) {
			this.offsets = offsets;
			this.spans = spans;
			computeMinWidths(axis);
		}

		public int getCount() {
			return columnRequirements.length;
		}

		public void setIndex(int columnIndex) {
			this.columnIndex = columnIndex;
		}

		/**
		 * Percentage widths never raise a column's minimum; only the preferred and maximum spans
		 * consult minWidths.
		 */
		public float getMinimumSpan(float span) {
			if (minWidths != null && minWidths[columnIndex] != 0) {
				return columnRequirements[columnIndex].minimum;
			}
			return columnRequirements[columnIndex].minimum;
		}

		public float getPreferredSpan(float span) {
			// A percentage-derived width can raise the preferred span above the content-based one.
			if (minWidths != null && minWidths[columnIndex] != 0) {
				return Math.max(minWidths[columnIndex], columnRequirements[columnIndex].preferred);
			}
			return columnRequirements[columnIndex].preferred;
		}

		/**
		 * A column with a percentage width reports its preferred span as its maximum, so
		 * distributeLayout does not widen it further. Other columns use their stored maximum.
		 */
		public float getMaximumSpan(float span) {
			if (minWidths != null && minWidths[columnIndex] != 0) {
				return Math.max(minWidths[columnIndex], columnRequirements[columnIndex].preferred);
			}
			return columnRequirements[columnIndex].maximum;
		}

		public float getSpacing() {
			return cellSpacing;

		}

		public float getSpacingAfter() {
			return cellSpacing;
		}

		public void setOffset(int offset) {
			offsets[columnIndex] = offset;
		}

		public int getOffset() {
			return offsets[columnIndex];
		}

		public void setSpan(int span) {
			spans[columnIndex] = span;
		}

		public int getSpan() {
			return spans[columnIndex];
		}
	}

	/**
	 * Every axis reports weight 1, so BoxView treats the table as resizable in both directions.
	 */
	public int getResizeWeight(int axis) {
		return 1;
	}

	/**
	 * Records the bounds and resizes to them on each paint, so layout follows the painted area.
	 * Then it paints the background, the border and each child in the allocation BoxView computes
	 * for it. The fill casts the Graphics to Graphics2D.
	 */
	public void paint(Graphics g, Shape allocation) {
		this.allocation = allocation.getBounds();
		Rectangle alloc = this.allocation;
		setSize(alloc.width, alloc.height);
		
		// The background goes first, so that it does not cover the border.
		if (background != null) {
			g.setColor(background);
			((Graphics2D)g).fill(allocation);
		}
		border.paint(g, allocation);
		int n = getViewCount();
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			v.paint(g, getChildAllocation(i, allocation));
		}
	}
	
	/**
	 * Linear search for the child whose range [start, end) contains pos. A position equal to the
	 * table's end offset maps to the last child.
	 */
	protected View getViewAtPosition(int pos, Rectangle r) {
		int n = getViewCount();
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			int startOffset = v.getStartOffset();
			int endOffset = v.getEndOffset();
			if ((pos >= startOffset) && (pos < endOffset)) {
				if (r != null) {
					childAllocation(i, r);
				}
				return v;
			}
		}
		if (pos == getEndOffset()) {
			View v = getView(n-1);
			if (r != null) {
				childAllocation(n-1, r);
			}
			return v;
		}
		return null;
	}
	
	/**
	 * Asks each RowView for the cell at the point within that row's allocation. The first hit
	 * wins, and r is set to the row's allocation, not the cell's. When no row reports a cell, the
	 * BoxView lookup is used instead.
	 */
	protected View getViewAtPoint(int x, int y, Rectangle r) {
		int n = getViewCount();
		View comp = null;
		Rectangle alloc = new Rectangle();
		for (int i = 0; i < n; i++) {
			alloc.setBounds(r);
			childAllocation(i, alloc);
			if (comp == null) {
				View v = getView(i);
				if (v instanceof RowView) {
					RowView row = (RowView) v;
					View cell = row.getViewAtPoint(x, y, alloc);
					if (cell != null) {
						comp = cell;
						r.setBounds(alloc);
					}
				}
			}
		}
		
		
		if (comp != null) {
			return comp;
		}
		
		return super.getViewAtPoint(x, y, r);
	}
	
	/**
	 * Caret movement between positions is handled entirely by VisualNavigator.
	 */
	public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a,
			int direction, Position.Bias[] biasRet) throws BadLocationException {
		return VisualNavigator.findNextVisualPosition(this, pos, b, a, direction, biasRet);
	}
	
	public int viewToModel(float x, float y, Shape shape, Position.Bias[] biasReturn) {
		return super.viewToModel(x, y, shape, biasReturn);
	}
	
	public Shape modelToView(int pos, Shape a, Position.Bias bias) throws BadLocationException {
		return super.modelToView(pos, a, bias);
	}
	
	/**
	 * With no factory nothing is loaded. For each child element, views are created for every TR
	 * found beneath it, depth-first. An element with no TR anywhere gets a ZeroSpanView
	 * placeholder, so each child element still yields at least one view. The insertion goes
	 * through replace, which also invalidates the grid.
	 */
	protected void loadChildren(ViewFactory f) {
	    if (f == null) {
	    	return;
	    }
	    Element elem = getElement();
	    if (elem.getElementCount() > 0) {
	        List newViews = new LinkedList();
	        for (int i = 0; i < elem.getElementCount(); i++) {
	            Element e = elem.getElement(i);
	            if (!addRowViews(f, e, newViews)) {
	                newViews.add(new ZeroSpanView(e));
	            }
	        }
	        
	        // Assumes there are no current children to replace
	        View[] rowViews = (View[]) newViews.toArray(new View[newViews.size()]);
	        replace(0,0,rowViews);
	    }
	}
	
	/**
	 * A TR element gets one factory view, and its own children are not searched. Any other element
	 * is searched through all its children, and the result tells whether any TR was found.
	 */
	protected boolean addRowViews(ViewFactory f, Element e, List newViews) {
		boolean rowFound = false;
		if (e.getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.TR) {
			newViews.add(f.create(e));
			return true;
		}
        
        for (int i = 0; i < e.getElementCount(); i ++) {
            Element ce = e.getElement(i);
            // The recursive call is made before the OR, so later children are still visited after
            // a row has been found.
            boolean f2 = addRowViews(f, ce, newViews);
            rowFound = rowFound || f2;
        }
        
        return rowFound;
    }

	/**
	 * Cursor-style access to one axis: setIndex selects an item, and the offset and span getters
	 * and setters then act on that item.
	 */
	public interface AxisLayout {
		void setOffset(int offset);

		int getOffset();

		void setSpan(int span);

		int getSpan();

		int getCount();

		void setIndex(int index);

		float getMinimumSpan(float span);

		float getPreferredSpan(float span);

		float getMaximumSpan(float span);

		float getSpacing();

		float getSpacingAfter();

	}
}
