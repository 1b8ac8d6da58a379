package com.lorvoria.editlive.java2.editor.color;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A popup menu that presents a series of colour samples and a 'more' button.
 */
public class ColorPopupMenu extends JPopupMenu implements ActionListener, MouseListener {

    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.color.ColorPopupMenu");

    /**
     * Used as the minimum, preferred and maximum size, so every swatch is a fixed 22x22 square.
     */
    private static final Dimension SWATCH_SIZE = new Dimension(22, 22);

    /**
     * A default colour.
     */
    private Color defaultColor = new Color(15, 15, 15);

    /**
     * The panel containing the swatches.
     */
    private JPanel swatchPanel = new JPanel();

    /**
     * The listener to send action events to.
     */
    private ActionListener listener;

    /**
     * The hovered swatch.
     */
    private JButton hovered = null;

    /**
     * Have a popup menu to use for presenting font colour. This pop up contains
     * buttons which each display the colour they represent.
     *
     * @param actionHandler The receiver of the actions.
     * @param colors The colours to use in the swatch section. The value is a
     * String array containing two entries: first the name of the colour and
     * second the hex value. For example, {"Black", "#000000"}.
     * @param commandName The name of the command to use in the action command.
     */
    public ColorPopupMenu(
            ActionHandler actionHandler, List colors, String commandName) {
        listener = actionHandler;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Zero rows means the grid adds rows as needed, four swatches per row; ten colours give
        // three rows.
        swatchPanel.setLayout(new GridLayout(0, 4));
        for (Iterator start = colors.iterator(); start.hasNext();) {
            // Only the second entry, the colour value, is used. Every swatch shares commandName,
            // and its colour string is available through the button's getText.
            String color = ((String[]) start.next())[1];
            ColorSwatchButton newSwatch = new ColorSwatchButton(this, color);
            newSwatch.setActionCommand(commandName);
            addSwatch(newSwatch);
        }

        add(swatchPanel);

        Box buttonBox = Box.createHorizontalBox();
        // The extra button's command key comes from registering a "name"="color" action with the
        // handler, and its click is forwarded under that key.
        Hashtable props = new Hashtable();
        props.put("name", "color");
        String commandKey = actionHandler.registerAction(props);
        JButton button = new JButton(Languages.getString(299));
        button.addActionListener(this);
        button.setActionCommand(commandKey);
        button.setBorderPainted(false);
        button.addMouseListener(this);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(button);
        buttonBox.add(Box.createHorizontalGlue());

        add(buttonBox);
    }

    /**
     * Add a single swatch and set the look and feel sanely.
     */
    private void addSwatch(JButton button) {
        button.addActionListener(this);
        button.addMouseListener(this);
        button.setBorderPainted(false);
        button.setMinimumSize(SWATCH_SIZE);
        button.setPreferredSize(SWATCH_SIZE);
        button.setMaximumSize(SWATCH_SIZE);

        // Each swatch gets a basic button UI instead of the installed look and feel's UI.
        button.setUI((ButtonUI)BasicButtonUI.createUI(button));

        // setFocusable exists only from Java 1.4, which the version check guards; focus is turned
        // off only on Windows.
        if (((EditorCommandHandler.javaMinorVersion >= 4 || EditorCommandHandler.javaMajorVersion > 1) &&
             (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1))) {
            button.setFocusable(false);
        }

        swatchPanel.add(button);
    }

    public void mouseClicked(MouseEvent e) {
        //  Nothing.
    }

    /**
     * The hover highlight borrows the tree selection colours; mouseExited resets them to null so
     * the button returns to its defaults.
     */
    public void mouseEntered(MouseEvent e) {
        if (e.getSource() instanceof JButton) {
            hovered = (JButton)e.getSource();
            hovered.setBackground(UIManager.getColor("Tree.selectionBackground"));
            hovered.setForeground(UIManager.getColor("Tree.selectionForeground"));
        } else {
            System.err.println("No: " + e.getSource());
        }
    }

    public void mouseExited(MouseEvent e) {
        if (e.getSource() instanceof JButton) {
            ((JButton)e.getSource()).setBackground(null);
            ((JButton)e.getSource()).setForeground(null);
        }
    }

    public void mousePressed(MouseEvent e) {
        //  Nothing.
    }

    public void mouseReleased(MouseEvent e) {
        //  Nothing.
    }

    /**
     * A swatch that is clicked and hidden may never get mouseExited, so its highlight is cleared
     * here or it would still show on the next popup.
     */
    public void setVisible(boolean b) {
        if (!b && hovered != null) {
            hovered.setBackground(null);
            hovered.setForeground(null);
        }
        super.setVisible(b);
    }

    /**
     * The popup is hidden before the event is forwarded, so it is already closed when the listener
     * runs.
     */
    public void actionPerformed(ActionEvent e) {
        setVisible(false);
        if (listener != null) {
            listener.actionPerformed(e);
        }
    }

    /**
     * A button which stores the colour value.
     */
    protected static class ColorSwatchButton extends JButton {

        private String text;

        private Color color;

        private final ColorPopupMenu owner;

        public ColorSwatchButton(ColorPopupMenu parent, String color) {

            owner = parent;
            text = color;

            // A parse failure is logged at trace level only and leaves color null.
            try {
                this.color = new StyleSheet().stringToColor(color);
            } catch (Exception e) {
                log.trace("Couldn't parse color: " + color, e);
            }

            // Show the text only when the colour could not be parsed
            if (this.color == null) {
                this.setText(color);
            }
        }

        /**
         * This returns the original colour string even when the label text was never set, so
         * listeners can read the value from the source button.
         */
        public String getText() {
            return text;
        }

        public void paint(Graphics g) {
            super.paint(g);
            if (color != null) {
                g.setColor(color);
                Rectangle clippingRect = new Rectangle(0, 0, getWidth(), getHeight());
                // The fill is inset 3 pixels within the button bounds; a 22x22 button paints
                // 16x16 at (3,3).
                g.fillRect(
                        (int)clippingRect.getX() + 3,
                        (int)clippingRect.getY() + 3,
                        (int)clippingRect.getWidth() - 6,
                        (int)clippingRect.getHeight() - 6);
            }
        }
    }
}
