/*
 * Menu item that shows a color swatch. The constructor parses a CSS-style color string with a
 * Swing StyleSheet, and paint fills most of the item with that color. When parsing fails, the
 * string becomes the item's label instead.
 */
package com.lorvoria.editlive.common;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JMenuItem;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColorMenuItem extends JMenuItem
{
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.common.ColorMenuItem");
    
    private Color    color;
    private String   text;

    public ColorMenuItem(String colorString)
    {
        try
        {
            StyleSheet colorParser = new StyleSheet();
            color = colorParser.stringToColor(colorString);
        }
        catch (Exception ex)
        {
            LOG.debug("Couldn't parse color: " + colorString, ex);
        }
        if (color == null)
            this.setText(colorString);

        // getText returns this field, so it always yields the original string, whether or not a
        // color was parsed.
        text = colorString;
    }
    
    public String getText()
    {
        return text;
    }

    @Override   
    public void paint(Graphics g)
    {
        super.paint(g);

        if (color != null)
        {
            g.setColor(color);
            // Insets the swatch by 3 pixels on every side and draws it over the normal item
            // rendering; a 100x20 item gets fillRect(3, 3, 94, 14).
            g.fillRect(3, 3, this.getWidth()-6, this.getHeight()-6);
        }
    }
    
}
