package com.lorvoria.editlive.java2.editor.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * A view that draws a fixed label text, underlined in blue, in place of the
 * element's content.
 */
public class LabelCollapsableView extends AnchorView {

    private String text;

    private FontMetrics metrics;

    private int textWidth = -1;
    
    /**
     * The base class constructor, which initalizes the text.
     * 
     * @param elem
     *            the element to render at this view.
     * @param renderContext
     *            the label text to draw.
     */
    public LabelCollapsableView(Element elem, Object renderContext) {
        super(elem);
        // renderContext must be a String, or this cast throws ClassCastException.
        text = (String) renderContext;
    }

    /**
     * Returns the label text to draw.
     */
    protected String getLabelText() {
        return text;
    }

    public void paint(Graphics g, Shape allocation) {
        g.setColor(Color.blue);
        Rectangle bounds = allocation instanceof Rectangle ? (Rectangle) allocation
            : allocation.getBounds();
        // metrics stays null until setPropertiesFromAttributes has run. Painting and span queries
        // depend on that call coming first.
        int top = bounds.y + metrics.getMaxAscent();
        g.setFont(getFont());
        g.drawString(getLabelText(), bounds.x, top);
        int spread = metrics.getDescent();
        // The underline is one pixel below the descent line. Example: y 0, height 20 and descent 4
        // put it at 17.
        int bottom = (bounds.y + bounds.height) - spread;
        g.drawLine(bounds.x, bottom + 1, bounds.x + bounds.width, bottom + 1);
    }

    /**
     * Updates the font metrics and the width of the label text.
     */
    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();

        // initialize metrics from default font.
        Font f = getFont();
        // Metrics are fetched again only when the font changes. The component's toolkit is
        // preferred, and the default toolkit is used while the view is detached.
        if (metrics == null || !f.equals(metrics.getFont())) {
            Component c = getContainer();
            Toolkit tk = (c != null) ? c.getToolkit() : Toolkit.getDefaultToolkit();
            metrics = tk.getFontMetrics(f);
        }

        // determine the width of this view.
        textWidth = SwingUtilities.computeStringWidth(metrics, getLabelText());
    }

    public float getPreferredSpan(int axis) {
        if (axis == X_AXIS) {
            return textWidth;
        }
        return metrics.getMaxAscent() + metrics.getMaxDescent();
    }

    /**
     * Minimum and maximum equal the preferred span, so the label never stretches or shrinks.
     */
    public float getMinimumSpan(int axis) {
        return getPreferredSpan(axis);
    }

    public float getMaximumSpan(int axis) {
        return getPreferredSpan(axis);
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle bounds = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
        // The left half maps to the start offset and the right half to the end. Example: width 40
        // sends x offset 19 to the start and 20 to the end.
        if ((x - bounds.x) < (bounds.width / 2)) {
            return getStartOffset();
        } else {
            return getEndOffset();
        }
    }
}
