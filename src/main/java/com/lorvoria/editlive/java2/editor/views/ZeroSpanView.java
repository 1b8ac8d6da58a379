/*
 * Stands in for an element that takes no room: every span is zero, nothing is painted, and it
 * offers no caret stop, so VisualNavigator skips views of this type.
 */
package com.lorvoria.editlive.java2.editor.views;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Fills in the blanks in trees.
 *
 */

public class ZeroSpanView extends View {

    public ZeroSpanView(Element elem) {
        super(elem);
    }

    public float getPreferredSpan(int axis) {
        return 0;
    }

    public float getMaximumSpan(int axis) {
        return 0;
    }

    public float getMinimumSpan(int axis) {
        return 0;
    }

    public void paint(Graphics g, Shape allocation) {
    }

    public int viewToModel(float x, float y, Shape allocation, Position.Bias[] bias) {
        // A hit on this view maps to the offset just before its element.
        return getStartOffset() - 1;
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        return a;
    }

    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet)
            throws BadLocationException {
        // Always returning -1 makes caret movement pass over this view.
        return -1;
    }

}
