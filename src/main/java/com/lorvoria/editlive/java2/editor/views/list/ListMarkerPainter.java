/*
 * Draws the marker beside each list item: either an image named by the list's list-style-image, or
 * a square, circle, disc or alphabetic, roman or decimal label. The constructor tries once to load
 * the image. When no image loads, it keeps the list-level list-style-type as a fallback. paint
 * aligns the marker with the item's first line of text, then hands off to the image, shape or
 * numbered drawing. Numbered labels come from formatLabel, using the item index the caller
 * supplies.
 */
package com.lorvoria.editlive.java2.editor.views.list;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.http.HttpLoader;
import com.lorvoria.editlive.java2.URLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ListMarkerPainter {
	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.views.list.EListPainter");

	/**
	 * Each row holds the one-unit and five-unit letters for one decimal place, ones first;
	 * romanDigit also reads the next row's one-unit letter to write a 9.
	 */
	private static final char[][] romanDigits = {
	  { 'i', 'v' }, { 'x', 'l' }, { 'c', 'd' }, { 'm', '?' }
	};

	private AttributeSet attributes;
	private Icon image;
	/**
	 * Set only when no image loaded; getMarkerType falls back to it when the item itself has no
	 * list-style-type.
	 */
	private String listStyleType;

	public ListMarkerPainter(EditorCommandHandler commandHandler, AttributeSet attributes, StyleSheet styleSheet) {
		this.attributes = attributes;

		String url = (String)this.attributes.getAttribute(CSS.Attribute.LIST_STYLE_IMAGE);
		this.listStyleType = null;

		if (url != null && !url.equals("none")) {
			String imageLocation = null;
			try {
				// Splitting on both parentheses turns url(bullet.png) into the tokens url and
				// bullet.png, so the second token replaces the first; a bare location gives one
				// token, used as is.
				StringTokenizer st = new StringTokenizer(url, "()");
				if (st.hasMoreTokens())
					imageLocation = st.nextToken();

				if (st.hasMoreTokens())
					imageLocation = st.nextToken();

				// Without a style sheet base, the location must already be absolute, or the URL
				// constructor throws and the typed marker is used instead.
				if (styleSheet.getBase() != null)
					imageLocation = URLUtils.resolveUrl(styleSheet.getBase().toString(), imageLocation);

				URL imageUrl = new URL(imageLocation);
				HttpLoader loader = new HttpLoader(commandHandler.getStateHolder(), imageUrl);
				loader.start();
				byte[] imageData = loader.getBytes();

				if (imageData != null)
					this.image = new ImageIcon(imageData);
			} catch (Exception ex) {
				log.debug("Failed to download list style image: " + imageLocation, ex);
				this.image = null;
			}
		}

		if (this.image == null)
			this.listStyleType = (this.attributes.getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null) ? this.attributes.getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() : null;
	}

	public void paint(Graphics g, Rectangle alloc, View view, View listItem, int index) {
		float paddingUp = 0f;

		// When the item starts with a paragraph or implied paragraph, the allocation is narrowed
		// to that paragraph's first row's first child, so the marker lines up with the first text
		// line rather than the item's top; paddingUp becomes that row's vertical alignment.
		if (listItem.getViewCount() > 0) {
			View p = listItem.getView(0);
			Object startTag = p.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (startTag == HTML.Tag.P || startTag == HTML.Tag.IMPLIED) {
				if (p.getViewCount() > 0) {
					Shape r = listItem.getChildAllocation(0, alloc);
					if (r != null) {
						r = p.getChildAllocation(0, r);
						if (r != null && p.getView(0).getViewCount() > 0) {
							r = p.getView(0).getChildAllocation(0, r);
							if (r != null) {
								Rectangle rect = (r instanceof Rectangle) ? (Rectangle)r : r.getBounds();
								alloc.x = rect.x;
								paddingUp = p.getView(0).getAlignment(View.Y_AXIS);
								alloc.y = rect.y;
								alloc.height = rect.height;
							}
						}
					}
				}
			}
		}

		if (this.image != null) {
			paintImage(g, alloc, paddingUp, view.getContainer());
		} else {
			String listType = this.getMarkerType(listItem);

			StyledDocument doc = (StyledDocument)listItem.getDocument();
			Font font = doc.getFont(listItem.getAttributes());
			if (font != null)
				g.setFont(font);
			g.setColor(Color.black);

			// Shape markers are 8 pixels square, 5 pixels left of the text, with their bottom at
			// the alignment fraction of the line but never above its top: for alloc.y 100, height
			// 20 and alignment 0.8, y is max(100, 100 + 16 - 8) = 108.
			int x = alloc.x - 8 - 5;
			int y = Math.max(alloc.y, alloc.y + (int)(paddingUp * alloc.height) - 8);
			// Any other type, such as none, draws nothing.
			if (listType.equals("square"))
				g.fillRect(x, y, 8, 8);
			else if (listType.equals("circle"))
				g.drawOval(x, y, 8, 8);
			else if (listType.equals("disc"))
				g.fillOval(x, y, 8, 8);
			else if (listType.equals("decimal"))
				paintNumbered(g, '1', alloc, paddingUp, index);
			else if (listType.equals("lower-alpha"))
				paintNumbered(g, 'a', alloc, paddingUp, index);
			else if (listType.equals("upper-alpha"))
				paintNumbered(g, 'A', alloc, paddingUp, index);
			else if (listType.equals("lower-roman"))
				paintNumbered(g, 'i', alloc, paddingUp, index);
			else if (listType.equals("upper-roman"))
				paintNumbered(g, 'I', alloc, paddingUp, index);
		}
	}

	private void paintImage(Graphics g, Rectangle alloc, float paddingUp, Component component) {
		g.setColor(Color.black);

		int x = alloc.x - image.getIconWidth() - 5;
		int y = Math.max(alloc.y, alloc.y + (int)(paddingUp * alloc.height) - image.getIconHeight());

		image.paintIcon(component, g, x, y);
	}

	private void paintNumbered(Graphics g, char numType, Rectangle alloc, float paddingUp, int index) {
		g.setColor(Color.black);

		String itemText = formatLabel(index, numType) + ".";
		FontMetrics fontMetrics = g.getFontMetrics();

		int labelWidth = fontMetrics.stringWidth(itemText);
		int x = alloc.x - labelWidth - 5;
		// The baseline sits at least one ascent below the line top, so with zero alignment the
		// label still falls inside the line.
		int y = Math.max(alloc.y + fontMetrics.getAscent(), alloc.y + (int)(alloc.height * paddingUp));

		g.drawString(itemText, x, y);
	}

	protected String formatLabel(int index, char numType) {
		String text;
		boolean uppercase = false;

		// The uppercase cases fall through into their lowercase ones, which build the text that is
		// uppercased below; any other numType, such as '1', gives the plain decimal index.
		switch (numType) {
			case 'A': uppercase = true;
			case 'a': text = toLetters(index); break;
			case 'I': uppercase = true;
			case 'i': text = toRoman(index); break;
			default: text = String.valueOf(index); break;
		}

		if (uppercase)
			text = text.toUpperCase();

		return text;
	}

	/**
	 * Builds a base-26 label with no zero letter: 1 is a, 26 is z, 27 is aa. A multiple of 26
	 * borrows one from the higher part and ends in z, so 52 becomes toLetters(1) + z = az, while
	 * 53 becomes ba.
	 */
	private String toLetters(int number) {
		String numText = "";

		if (number > 26) {
			if (number % 26 == 0)
				numText = toLetters(number / 26 - 1) + 'z';
			else
				numText = toLetters(number / 26) + toLetters(number % 26);
		} else
			numText = String.valueOf((char)((int)'a' + number - 1));

		return numText;
	}

	private String toRoman(int number) {
		return toRomanDigits(0, number);
	}

	/**
	 * Peels off decimal digits from the lowest up, pos naming the place, so 1994 becomes m + cm +
	 * xc + iv = mcmxciv.
	 */
	private String toRomanDigits(int pos, int number) {
		if (number < 10)
			return romanDigit(pos, number);
		return toRomanDigits(pos + 1, number / 10) + romanDigit(pos, number % 10);
	}

	/**
	 * 4 and 9 use subtractive pairs; other digits give an optional five-letter then repeated
	 * one-letters, so 7 at pos 0 gives vii.
	 */
	private String romanDigit(int pos, int digit) {
		String text = "";

		if (digit == 9) {
			text += romanDigits[pos][0];
			return text + romanDigits[pos + 1][0];
		} else if (digit == 4) {
			text += romanDigits[pos][0];
			return text + romanDigits[pos][1];
		}

		if (digit >= 5) {
			text += romanDigits[pos][1];
			digit -= 5;
		}

		for (int i = 0; i < digit; i++)
			text += romanDigits[pos][0];

		return text;
	}

	/**
	 * The item's own list-style-type wins, then the list-level one from the constructor, then
	 * decimal if the item's parent is an OL, else disc.
	 */
	private String getMarkerType(View listItem) {
		Object listType = listItem.getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE);
		if (listType == null) {
			if (listStyleType == null) {
				if (listItem.getParent().getElement().getAttributes().getAttribute(AttributeSet.NameAttribute) == HTML.Tag.OL)
					listType = "decimal";
				else
					listType = "disc";
			} else
				listType = listStyleType;
		}

		return listType.toString();
	}
}
