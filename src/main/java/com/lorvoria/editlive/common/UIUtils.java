/*
 * Swing sizing and dialog helpers. The setPrefSize overloads all funnel into the array version,
 * which grows components to a shared maximum size, and the button helpers apply a 69x26 floor. The
 * other methods size combo boxes from their longest item, bind Escape on dialogs and center
 * dialogs on the screen.
 */
package com.lorvoria.editlive.common;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Convenience methods for common UI Elements
 * (particularly button resizing, escape)
 */

public class UIUtils
{
    public final static Dimension BUTTON_SIZE = new Dimension(69, 26);

    private UIUtils()
    {
    }

    /**
     * Works in two passes. The first takes the componentwise maximum of minSize and every
     * preferred size. The second gives each component that size in the matched dimensions and
     * keeps its own preferred value in the others. With minSize 69x26 and preferred sizes 50x20
     * and 80x24, matchWidth true and matchHeight false yield 80x20 and 80x24.
     */
    public static void setPrefSize(JComponent components[],
                                   Dimension minSize, boolean matchWidth, boolean matchHeight)
    {
        //first pass, get the max width and height
        Dimension maxSize = minSize;
        for (int i = 0; i < components.length; i++)
        {
            maxSize = getMaxDimension(maxSize, components[i].getPreferredSize());
        }
        //second pass, set each object's width height according to max width/height
        for (int i = 0; i < components.length; i++)
        {
            Dimension itemSize = maxSize;
            if (!matchWidth)
                itemSize = new Dimension((int)components[i].getPreferredSize().getWidth(),
                                         (int)itemSize.getHeight());
            if (!matchHeight)
                itemSize = new Dimension((int)itemSize.getWidth(),
                                         (int)components[i].getPreferredSize().getHeight());

            // Setting minimum, maximum and preferred to the same value pins the size for layout
            // managers that honor these hints; each component's preferred size is read above,
            // before it is overwritten here.
            components[i].setMinimumSize(itemSize);
            components[i].setMaximumSize(itemSize);
            components[i].setPreferredSize(itemSize);
        }
    }

    public static void setPrefSize(JComponent components[], Dimension minSize)
    {
        setPrefSize(components, minSize, true, true);
    }

    public static void setPrefSize(JComponent component1, JComponent component2,
                                   Dimension minSize, boolean matchWidth, boolean matchHeight)
    {
        JComponent components[] = {component1, component2};
        // Only component2 may be null; in that case the array holds component1 alone.
        if (component2 == null)
        {
            components = new JComponent[1];
            components[0] = component1;
        }

        setPrefSize(components, minSize, matchWidth, matchHeight);
    }

    public static void setPrefSize(JComponent component1, JComponent component2, Dimension minSize)
    {
        setPrefSize(component1, component2, minSize, true, true);
    }

    public static void setButtonPrefSize(JButton button1, JButton button2)
    {
        setPrefSize(button1, button2, BUTTON_SIZE);
    }

    public static void setButtonPrefSize(JButton button1)
    {
        setButtonPrefSize(button1, null);
    }

    /**
     * Returns a new Dimension, so the minSize passed to setPrefSize, such as the shared
     * BUTTON_SIZE, is never modified.
     */
    public static Dimension getMaxDimension(Dimension d1, Dimension d2)
    {
        return new Dimension((int)Math.max(d1.getWidth(), d2.getWidth()),
                             (int)Math.max(d1.getHeight(), d2.getHeight()));
    }

    /**
     * Pressing Escape with no modifiers anywhere in the focused dialog window invokes a.
     */
    public static void registerEscape(JDialog d, ActionListener a)
    {
        d.getRootPane().registerKeyboardAction(
                                               a,
                                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                               JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    /**
     * Width is derived from the toString length of the longest item; height is fixed at 21, and
     * the same size is set as minimum, maximum and preferred.
     */
    public static void setComboPrefSize(final JComboBox combo)
    {
        int longest = 0;
        String longStr = "";
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (combo.getItemAt(i).toString().length() > longest)
            {
                longStr = combo.getItemAt(i).toString();
                longest = longStr.length();
            }
        }
        Font font = combo.getFont();
        FontMetrics fm = combo.getToolkit().getFontMetrics(font);

        // Default estimate of 8.5 pixels per character plus 30, truncated to an int; a
        // 10-character item gives 115.
        int width = (int)(longest * 8.5) + 30
            ;
        // When the mrj.version system property is set, width is the longest item measured with the
        // combo's font metrics plus 41. If no metrics are available, it is 14 pixels per character
        // plus 30.
        if (System.getProperty("mrj.version") != null)
        {
            if (fm != null)
            {
                width = SwingUtilities.computeStringWidth(fm, longStr)+41 ;
            }
            else
            {
                width = longest * (int)(14) + 30;
            }
        }
        Dimension d = new Dimension(width, 21);
        combo.setPreferredSize(d);
        combo.setMaximumSize(d);
        combo.setMinimumSize(d);
    }

    /**
     * Centers the dialog on the screen without resizing it. A dialog larger than the screen is
     * clamped only for the arithmetic, so it lands at 0 on that axis; a 400x300 dialog on a
     * 1280x800 screen goes to (440, 250).
     */
    public static void positionDialog(JDialog d)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Component.getSize returns a copy, so clamping it here does not change the dialog.
        Dimension dSize = d.getSize();
        if (dSize.height > screenSize.height)
            dSize.height = screenSize.height;
        if (dSize.width > screenSize.width)
            dSize.width = screenSize.width;
        d.setLocation( (screenSize.width - dSize.width)/2 , (screenSize.height - dSize.height)/2);

    }


}
