package com.lorvoria.editlive.java2.editor.color;

import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer that renders colours.
 */
public class ColorCellRenderer extends JLabel implements ListCellRenderer {

    /**
     * Constructor sets the background to opaque.
     */
    public ColorCellRenderer() {
        // A JLabel is transparent by default, so without this the row backgrounds set below would
        // not be painted.
        setOpaque(true);
    }

    /**
     * Sets up the background and foreground of the component and the text to be
     * displayed.
     *
     * @param list The list that the component will be added to.
     * @param value The object to render.
     * @param index The row (starting at zero).
     * @param isSelected Whether the row is selected.
     * @param cellHasFocus Whether the row has the focus.
     * @return The component (ourself) after having set, foreground, background
     *         and text.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
        // This one label is reused for every row, so both branches must set both colours or the
        // previous row's colours would carry over.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        setText(value.toString());

        return this;
    }

    /**
     * We've changed our preferred size to be a little taller to make it look
     * nicer.
     *
     * @return Our increased size preference.
     */
    public Dimension getPreferredSize() {
        Dimension e = super.getPreferredSize();

        // Only the height grows, by three pixels; for example 80x16 becomes 80x19.
        return new Dimension((int)e.getWidth(),
                             (int)e.getHeight() + 3);
    }

    /**
     * Paint the color swatch as well as the label.
     *
     * @param g The graphics object.
     */
    public void paint(Graphics g) {
        String text = getText();
        // Values starting with "#" are drawn as a colour swatch. The text is blanked only while
        // the label paints, then restored so getText and the preferred size still reflect the
        // value.
        if (text.startsWith("#")) {
	    // We just dont want to draw the text. Just everything but the text
            setText("");
            super.paint(g);
            // Put the text back
            setText(text);
            g.setColor(new LorvoriaStyleSheet(null).stringToColor(text));
            Dimension d = getSize();
            // The swatch is inset 2 pixels on each side; a 100x19 cell gets a 96x15 fill at (2,2).
            g.fillRect(2, 2, (int)d.getWidth() - 4, (int)d.getHeight() - 4);
        } else {
            super.paint(g);
        }
    }
}
