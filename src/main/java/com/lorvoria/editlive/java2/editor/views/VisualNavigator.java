package com.lorvoria.editlive.java2.editor.views;

import java.awt.Shape;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Implements SwingConstants so EAST and WEST can be used unqualified.
 */
public class VisualNavigator implements SwingConstants {

    /**
     * Finds the next visual position among the children of the given view, skipping
     * zero span views and moving on to neighbouring children when a child has no position.
     */
    public static int findNextVisualPosition(View parent, int pos, Position.Bias b, Shape a,
                                             int direction, Position.Bias[] biasRet) throws BadLocationException {

        // Are we moving forward (south or east)?
        boolean forward = direction == SwingConstants.SOUTH || direction == SwingConstants.EAST;

        // Get the first launching point
        int childIndex;
        // A pos of -1 means there is no start position. The search begins at the first child when
        // moving forward and at the last otherwise.
        if (pos == -1) {
            childIndex = forward ? 0 : parent.getViewCount() - 1;
            childIndex = skipSpacerViews(parent, childIndex, forward);
        } else {
            childIndex = parent.getViewIndex(pos, b);
            childIndex = skipSpacerViews(parent, childIndex, forward);
        }
        // skipSpacerViews returns -1 or getViewCount() when only ZeroSpanViews remain in that
        // direction.
        if (childIndex == -1 || childIndex == parent.getViewCount()) {
            // The view has ended
            return -1;
        }

        // First attempt
        int ret = parent.getView(childIndex).getNextVisualPositionFrom(pos, b,
            parent.getChildAllocation(childIndex, a), direction, biasRet);

        // Row paragraphs may swap the horizontal direction at their ends.
        boolean eastWestFlipped = (direction == EAST || direction == WEST) &&
            parent instanceof RowParagraphView &&
            ((RowParagraphView) parent).flipEastAndWestAtEnds(pos, b);
        // When a row paragraph flips east and west at its ends, the search through neighbouring
        // children runs against the direction of travel.
        boolean jumpToTextLine = eastWestFlipped ? !forward : forward;

        // Try all children
        while (ret == -1) {

            // Pick view representing next line
            if (jumpToTextLine) {
                childIndex++;
            } else {
                childIndex--;
            }

            // Remove empty views
            childIndex = skipSpacerViews(parent, childIndex, jumpToTextLine);

            // Can't proceed
            if (childIndex < 0 || childIndex >= parent.getViewCount()) {
                return -1;
            }

            // Nothing on this view
            ret = parent.getView(childIndex).getNextVisualPositionFrom(-1, b,
                parent.getChildAllocation(childIndex, a), direction, biasRet);

        }
        return ret;
    }

    /**
     * Stops on the first child that is not a ZeroSpanView, or at -1 or getViewCount() when none is
     * found.
     */
    private static int skipSpacerViews(View parent, int childIndex, boolean forward) {
        // Remove empty views
        while (childIndex >= 0 && childIndex < parent.getViewCount() &&
            parent.getView(childIndex) instanceof ZeroSpanView) {
            if (forward) {
                childIndex++;
            } else {
                childIndex--;
            }
        }
        return childIndex;
    }

}
