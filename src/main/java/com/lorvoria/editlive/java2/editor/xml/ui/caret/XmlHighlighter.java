package com.lorvoria.editlive.java2.editor.xml.ui.caret;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Highlighter of the XML design pane. Being a DefaultHighlighter, it is switched to layered drawing
 * when installed, so ColorLayerPainter highlights are drawn behind the text.
 */
public class XmlHighlighter extends DefaultHighlighter {

    /**
     * Paints nothing: a caret selection that names no node shows no highlight.
     */
    public static final Highlighter.HighlightPainter EMPTY_PAINTER = new Highlighter.HighlightPainter() {
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
        }
    };

    /**
     * A null colour paints in a translucent selection colour. Being a ColorLayerPainter, it also
     * makes ResizableComponentView colour the fields inside a selected node.
     */
    public static final Highlighter.HighlightPainter SELECTION_PAINTER = new ColorLayerPainter(null);

    /**
     * Adds the highlight of a validation error and returns its tag for removeHighlight. The message
     * is not kept: nothing in the editor reads it back yet.
     */
    public Object addErrorHighlight(int start, int end, String message, ColorLayerPainter p) throws BadLocationException {
        return addHighlight(start, end, p);
    }
}
