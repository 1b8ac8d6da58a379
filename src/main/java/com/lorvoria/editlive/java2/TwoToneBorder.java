package com.lorvoria.editlive.java2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A border object to give JComponents an etched edge.
 */
public class TwoToneBorder extends AbstractBorder {
    //Border mode
    protected int mode;

    //Two tone colours.
    protected Color highlight;
    protected Color shadow;

    public TwoToneBorder() {
        this(1);
    }


    /**
     * Mode 1 draws raised; any other value draws sunken.
     */
    public TwoToneBorder(int type) {
        this(type, null, null);
    }

    /**
     * Null colours fall back to shades of the component's background at paint time.
     */
    public TwoToneBorder(int type, Color highlight, Color shadow) {
        this.mode = type;
        this.highlight = highlight;
        this.shadow = shadow;
    }

    /**
     * Paint the border
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        //Are we up?
        boolean raised = (mode == 1);

        g.translate(x, y);

        //Top
        g.setColor(raised ? getShadowColor(c) : getHighlightColor(c));
        // Only the top edge is drawn: row 0 spans x 0 to w-2 and row 1 spans x 1 to w-3. For
        // example, w=100 gives 0..98 and 1..97.
        g.drawLine(0, 0, w - 2, 0);

        //Middle
        g.setColor(raised ? getHighlightColor(c) : getShadowColor(c));
        g.drawLine(1, 1, w - 3, 1);

        // Undoes the translation so the Graphics is handed back as received.
        g.translate(-x, -y);
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 2, 2);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the passed Insets in place instead of allocating a new one.
        insets.bottom = insets.right = insets.top = insets.left = 2;

        return insets;
    }

    public boolean isBorderOpaque() {
        return false;
    }

    /**
     * Get the highlight colour. Defaults to a brighter shade of the
     * component's background.
     *
     * @param c the component
     */
    public Color getHighlightColor(Component c) {
        return (highlight != null) ? highlight : c.getBackground().brighter();
    }

    /**
     * Get the shadow colour. Defaults to a darker shade of the
     * component's background.
     *
     * @param c the component
     */
    public Color getShadowColor(Component c) {
        return (shadow != null) ? shadow : c.getBackground().darker();
    }
}
