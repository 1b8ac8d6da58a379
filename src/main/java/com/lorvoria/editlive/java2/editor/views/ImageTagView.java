/*
 * Draws an image element as a text label showing its src value instead of loading a picture.
 * loadSource reads src and flags a few fixed values as symbols. loadImage then renders that text
 * through renderLabelImage into the base class image fields, and changedUpdate rereads src before
 * the base class handles an edit. A double click on the label opens the tag edit dialog for the
 * element.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.ExtendedMouseListener;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.tags.TagEditDialog;
import com.lorvoria.editlive.java2.editor.image.EmbeddedViewBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;

/**
 * ImageTagView
 */
public class ImageTagView extends EmbeddedViewBase implements ExtendedMouseListener {

    private static final Color labelBackground = new Color(255, 252, 215);

    private static final Font labelFont = new Font("sansserif", Font.PLAIN, 12);

    private EditorCommandHandler commandHandler;

    protected String src;

    private boolean isSymbol = false;

    /**
     * The src is read here so that src and isSymbol are set before any label is rendered; the
     * handler is kept for the edit dialog.
     */
    public ImageTagView(EditorCommandHandler commandHandler, Element elem) {
        super(commandHandler.getStateHolder(), elem);
        this.commandHandler = commandHandler;
        loadSource();
    }

    private void loadSource() {
        AttributeSet attr = getElement().getAttributes();
        Object objectSrc = attr.getAttribute(HTML.Attribute.SRC);
        if (objectSrc instanceof String) {
            src = (String) objectSrc;
            // Only these exact values get a plain rectangle; any other string gets the pointed tag
            // outline.
            if (src.equals("%") || src.equals("!") || src.equals("?") || src.equals("#") || src.equals("VIP") || src.equals("{%}")) {
                isSymbol = true;
            } else {
                isSymbol = false;
            }
        } else {
            // A missing or non-string src gives an empty label, which is still drawn with its
            // padding.
            src = "";
        }
    }

    /**
     * The label is built at once, so the load is marked complete and not failed straight away.
     */
    public void loadImage() {
        currentImage = renderLabelImage(src, getContainer());
        loadComplete = true;
        loadFailed = false;
    }

    private Image renderLabelImage(String text, Component c) {
        // Measure info
        FontMetrics fm = c.getToolkit().getFontMetrics(labelFont);
        // The 14 pixels of padding leave 7 on each side, which matches the drawString x of 7; a
        // 30-pixel text gives tw 44.
        int tw = SwingUtilities.computeStringWidth(fm, text) + 14;
        int th = fm.getHeight() + 1;
        BufferedImage image = c.getGraphicsConfiguration().createCompatibleImage(tw, th, BufferedImage.BITMASK);
        Graphics2D g = image.createGraphics();
        g.setFont(labelFont);

        // Clear the image to transparent
        g.setColor(new Color(0xffffff, true));
        g.fillRect(0, 0, tw, th);

        Shape label;
        if (isSymbol) {
            // Render as a rect when this is an actual sign
            label = new Rectangle(0, 0, tw - 2, th - 2);
        } else {
            Polygon p = new Polygon();
            // The outline is trimmed 2 pixels to leave room for the shadow, and runs from the left
            // midpoint to points 5 pixels in from each end, giving pointed ends.
            p.addPoint(0, (th - 2) / 2);
            p.addPoint(5, 0);
            p.addPoint(tw - 2 - 5, 0);
            p.addPoint(tw - 2, (th - 2) / 2);
            p.addPoint(tw - 2 - 5, th - 2);
            p.addPoint(5, th - 2);
            p.addPoint(0, (th - 2) / 2);
            label = p;
        }

        // draw shadow
        g.setColor(Color.darkGray);
        // The same shape filled 2 pixels down and right forms the shadow, and translating back
        // restores the origin for the foreground.
        g.translate(2, 2);
        g.fill(label);
        g.translate(-2, -2);

        // draw foreground
        g.setColor(labelBackground);
        g.fill(label);
        g.setColor(Color.black);
        g.draw(label);
        // The baseline sits two thirds down the image; with th 15 it is at y 10.
        g.drawString(text, 7, th - th / 3);
        g.dispose();
        return image;
    }

    public void changedUpdate(DocumentEvent changes, Shape a, ViewFactory factory) {
        this.loadSource();
        super.changedUpdate(changes, a, factory);
    }

    public void mouseClicked(MouseEvent e) {
        // Only a double click acts, and it moves the caret to the element's start before opening
        // the dialog on that element.
        if (e.getClickCount() == 2) {
            HtmlEditorPane editorPane = (HtmlEditorPane) getContainer();
            editorPane.setCaretPosition(getStartOffset());
            TagEditDialog.editTagAt(commandHandler, editorPane, getElement());
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
