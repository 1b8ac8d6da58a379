package com.lorvoria.editlive.java2.editor.xml.ui.caret;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Highlight painter that fills ranges with a fixed color or, when that color is null, with the
 * component's selection color.
 */
public class ColorLayerPainter extends LayeredHighlighter.LayerPainter {

    /** Color in which drawing should occur. */
    private Color color;

    public ColorLayerPainter(Color color) {
        this.color = color;
    }


    /**
     * Returns the color given at construction. Null means the selection color is used instead.
     */
    public Color isCellMode() {
        return this.color;
    }

    public void paint(Graphics g, int offs0, int offs1, Shape shape, JTextComponent component) {
        Rectangle clipbounds = shape.getBounds();

        TextUI textUI = component.getUI();
        // If either offset has no view position, the exception is swallowed and nothing is
        // painted.
        try {
            Rectangle rowR = textUI.modelToView(component, offs0);
            Rectangle lastR = textUI.modelToView(component, offs1);
            // determine the color to draw the cells
            Color cellColor = isCellMode();
            if (cellColor == null) {
                // defaulting to a translucent version of the selection color
                Color selectionColor = component.getSelectionColor();
                // An alpha of 50 out of 255 keeps the text under the highlight readable.
                g.setColor(new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), 50));
            } else {
                // color for cells
                g.setColor(cellColor);
            }
            // When both ends are on one row, the union of the two caret rectangles covers the
            // range.
            if (rowR.y == lastR.y) {
                Rectangle unionRectangle = rowR.union(lastR);
                g.fillRect(unionRectangle.x, unionRectangle.y, unionRectangle.width, unionRectangle.height);
            } else {

                // final coordinate storage
                int [] x = new int[9];
                int [] y = new int[9];

                // outline from the start of the first row to the end of the last row
                x[0] = rowR.x;
                y[0] = rowR.y;
                x[1] = clipbounds.x + clipbounds.width;
                y[1] = rowR.y;
                x[2] = clipbounds.x + clipbounds.width;
                y[2] = lastR.y;
                x[3] = lastR.x + lastR.width;
                y[3] = lastR.y;
                x[4] = lastR.x + lastR.width;
                y[4] = lastR.y + lastR.height;
                x[5] = clipbounds.x;
                y[5] = lastR.y + lastR.height;
                x[6] = clipbounds.x;
                y[6] = rowR.y + rowR.height;
                x[7] = rowR.x;
                y[7] = rowR.y + rowR.height;
                x[8] = rowR.x;
                y[8] = rowR.y;

                // construct the polygon and draw
                Polygon poly = new Polygon(x, y, x.length);
                ((Graphics2D) g).fill(poly);
            }
        } catch (BadLocationException e) {
            // cannot obtain a bounding rectangle
        }
    }


    /**
     * A range covering the whole view fills its allocation; a partial range is only outlined.
     * Unlike paint, a null color uses the opaque selection color. Returns the painted area, or
     * null if the range cannot be mapped.
     */
    public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
        Color cellColor = isCellMode();
        if (cellColor == null) {
            // we can use the selection color here, that's all we will paint
            g.setColor(c.getSelectionColor());
        } else {
            g.setColor(cellColor);
        }

        // selected region is the entire text view, therefore it's easier
        if ((offs0 == view.getStartOffset()) && (offs1 == view.getEndOffset())) {
            Rectangle alloc;
            if (bounds instanceof Rectangle) {
                alloc = (Rectangle) bounds;
            } else {
                alloc = bounds.getBounds();
            }
            g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
            return alloc;
        } else {
            try {
                // otherwise, we have to create a shape and use the clip bounds
                Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1,
                        Position.Bias.Backward, bounds);
                Rectangle alloc = (shape instanceof Rectangle) ? (Rectangle) shape : shape.getBounds();
                g.drawRect(alloc.x, alloc.y, alloc.width, alloc.height);
                return alloc;
            } catch (BadLocationException e) {
                return null;
            }
        }
    }
}
