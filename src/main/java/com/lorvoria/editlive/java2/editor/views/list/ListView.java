/*
 * Lays out a list block and paints a marker beside each list item, delegating the drawing to a
 * ListMarkerPainter rebuilt whenever attributes are reloaded. Markers are normally drawn after
 * each child in paintChild; paint draws them itself only when a repaint touches just the left
 * inset. Before each top-level child, the running number is reset to start plus the count of
 * earlier items, then advanced per item found, including items wrapped in other non-list elements.
 */
package com.lorvoria.editlive.java2.editor.views.list;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.views.VisualNavigator;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListView extends BlockView {
	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.views.EListView");

	private EditorCommandHandler commandHandler;
	private ListMarkerPainter markerPainter;
	/**
	 * Running number passed to the painter; it is reset per child and advanced by paintListItem
	 * and paintDescendants, so it only holds meaning during painting.
	 */
	private int itemIndex = 1;
	/**
	 * First number of the list, from the element's start attribute or 1.
	 */
	private int start = 1;

	public ListView(EditorCommandHandler commandHandler, Element element) {
		super(element, View.Y_AXIS);

		this.commandHandler = commandHandler;
	}

	public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
		return VisualNavigator.findNextVisualPosition(this, pos, b, a, direction, biasRet);
	}

	public void paint(Graphics g, Shape allocation) {
		super.paint(g, allocation);

		Rectangle alloc = allocation.getBounds();
		Rectangle clip = g.getClipBounds();

		// Markers sit in the left inset; when only that area is repainted the
		// children are not painted, so the markers must be drawn here.
		if (clip.x + clip.width >= alloc.x + getLeftInset())
			return;

		// childAlloc reuses the rectangle from getBounds and is reset from the inside allocation
		// for each child before childAllocation narrows it.
		Rectangle childAlloc = alloc;
		alloc = getInsideAllocation(allocation);
		int n = getViewCount();
		int bottom = clip.y + clip.height;
		int top = clip.y;

		for (int i = 0; i < n; i++) {
			childAlloc.setBounds(alloc);
			childAllocation(i, childAlloc);

			// Children stack top to bottom, so once one starts below the clip no later child is
			// visible.
			if (childAlloc.y >= bottom)
				return;

			if (childAlloc.y + childAlloc.height >= top) {
				// With start 5, a child preceded by two items numbers its first item 7.
				itemIndex = start + countItems(this, i);
				paintListItem(g, childAlloc, getView(i));
			}
		}
	}

	protected void paintChild(Graphics g, Rectangle r, int index) {
		super.paintChild(g, r, index);
		itemIndex = start + countItems(this, index);
		paintListItem(g, r, getView(index));
	}

	private void paintListItem(Graphics g, Rectangle alloc, View view) {
		Object startTag = view.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
		// Comments and nested UL or OL children are skipped; other elements are searched for the
		// items they wrap.
		if (startTag != HTML.Tag.COMMENT) {
			if (startTag == HTML.Tag.LI) {
				markerPainter.paint(g, alloc, this, view, itemIndex);
				itemIndex++;
			} else if (startTag != HTML.Tag.UL && startTag != HTML.Tag.OL) {
				paintDescendants(g, alloc, view);
			}
		}
	}

	private void paintDescendants(Graphics g, Rectangle alloc, View view) {
		int n = view.getViewCount();
		for (int i = 0; i < n; i++) {
			View child = view.getView(i);
			Object startTag = child.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);

			if (startTag != HTML.Tag.COMMENT) {
				if (startTag == HTML.Tag.LI) {
					markerPainter.paint(g, view.getChildAllocation(i, alloc).getBounds(), this, child, itemIndex);
					itemIndex++;
				} else if (startTag != HTML.Tag.UL && startTag != HTML.Tag.OL) {
					Shape shape = view.getChildAllocation(i, alloc);

					Rectangle bounds;
					if (shape instanceof Rectangle)
						bounds = (Rectangle)shape;
					else
						bounds = shape.getBounds();

					paintDescendants(g, bounds, child);
				}
			}
		}
	}

	/**
	 * Counts LI views before index end, descending through the same elements paintDescendants
	 * enters, so counted numbers match the ones painting assigns.
	 */
	private int countItems(View view, int end) {
		int count = 0;
		for (int i = 0; i < end; i++) {
			View child = view.getView(i);
			Object tag = child.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
			if (tag == HTML.Tag.LI)
				count++;
			else if (tag != HTML.Tag.COMMENT && tag != HTML.Tag.UL && tag != HTML.Tag.OL)
				count += countItems(child, child.getViewCount());
		}
		return count;
	}

	protected void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();

		AttributeSet attributes = getAttributes();

		// Rebuilt on every attribute reload, so any list-style-image is fetched again each time.
		markerPainter = new ListMarkerPainter(commandHandler, attributes, getStyleSheet());

		start = 1;
		Object startNumber = this.getElement().getAttributes().getAttribute(HTML.Attribute.START);
		// A missing, non-string or unparsable start leaves numbering at 1.
		if (startNumber != null && startNumber instanceof String) {
			try {
				start = Integer.parseInt((String)startNumber);
			} catch (NumberFormatException ex) {
				log.debug("Failed to parse start LI value.");
			}
		}
	}
}
