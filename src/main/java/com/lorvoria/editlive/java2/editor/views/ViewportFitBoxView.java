package com.lorvoria.editlive.java2.editor.views;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.CSS;

import com.lorvoria.editlive.java2.editor.parser.CssLength;

/**
 * Box view that fits its children to the width of the enclosing viewport.
 */
public class ViewportFitBoxView extends DecoratedBlockView implements ComponentListener {

    // Amount of space needed for the parent matching early floats in the paragraphs.
    private float extraMajorSpan = 0f;

    // Reference to the viewport we're listening to.
    private Reference viewportRef = null;

    // Actual content width
    private int contentWidth = Integer.MAX_VALUE;

    // Last known size of the viewport
    private int viewportWidth = Integer.MAX_VALUE;

    // Cache
    private Rectangle tempRect = new Rectangle();

    /**
     * Lays children out top to bottom. During minor-axis layout the view listens to the enclosing
     * viewport and fits its children to the viewport's visible width.
     */
    public ViewportFitBoxView(Element e) {
        super(e, View.Y_AXIS);
    }

    /**
     * Children are walked in order. Each child's preferred span along the axis uses up the height
     * still owed to floats from earlier paragraphs. Any float height left after the last child is
     * added to the requirements. For example, a paragraph with a 100 pixel left float followed by
     * one 30 pixel child leaves 70, so minimum and preferred both grow by 70.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        SizeRequirements res = super.calculateMajorAxisRequirements(axis, r);
        // Calculate how much space the floats require on each side
        float leftFloatHeight = 0;
        float rightFloatHeight = 0;
        int leftFloatWidth = 0;
        int rightFloatWidth = 0;
        for (int i = 0; i < getViewCount(); i++) {
            View v = getView(i);
            float span = v.getPreferredSpan(axis);
            // The height of the last floats has expired
            leftFloatHeight = Math.max(0.0f, leftFloatHeight - span);
            rightFloatHeight = Math.max(0.0f, rightFloatHeight - span);
            if (leftFloatHeight == 0)
                leftFloatWidth = 0;
            if (rightFloatHeight == 0)
                rightFloatWidth = 0;
            // A float's height is counted from its own paragraph, so that paragraph's span has
            // already been subtracted above. Widths of floats that overlap vertically add up.
            if (v instanceof RowParagraphView) {
                RowParagraphView pv = (RowParagraphView) v;
                // When a paragraph contains a float it extends the float height
                leftFloatHeight = Math.max(leftFloatHeight, pv.getLeftFloatHeight());
                leftFloatWidth += pv.getLeftFloatWidth();
                rightFloatHeight = Math.max(rightFloatHeight, pv.getRightFloatHeight());
                rightFloatWidth += pv.getRightFloatWidth();
            }
        }
        // Fix the size extents to match the float sizes
        extraMajorSpan = 0f;
        if (leftFloatWidth > 0 && leftFloatHeight > rightFloatHeight) {
            extraMajorSpan = leftFloatHeight;
            res.minimum += leftFloatHeight;
            res.preferred += leftFloatHeight;
        } else if (rightFloatWidth > 0) {
            extraMajorSpan = rightFloatHeight;
            res.minimum += rightFloatHeight;
            res.preferred += rightFloatHeight;
        }
        // Force to maximum size
        res.maximum = Integer.MAX_VALUE;
        return res;
    }

    /**
     * Lays out the major axis without the extra span reserved for floats.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets,
                                   int[] spans) {
        // The span reserved for overhanging floats is kept out of the children's layout, so it
        // stays empty below the last child. The float-to-int cast truncates.
        super.layoutMajorAxis((int) (targetSpan - extraMajorSpan), axis, offsets, spans);
    }

    /**
     * Viewport fitting applies only when the container is a JEditorPane whose direct parent is a
     * JViewport. Otherwise any listener is removed and the default layout is used.
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        Container c = getContainer();
        Container p;
        if (c != null && c instanceof JEditorPane && (p = c.getParent()) != null && p instanceof JViewport) {
            JViewport viewport = (JViewport) p;
            // Check if we're already watching a viewport to see if it's different
            if (viewportRef != null) {
                Object ref;
                // The viewport is held only weakly. Once it has been collected the reference is
                // dropped so the current viewport gets a listener.
                if ((ref = viewportRef.get()) != null) {
                    if (ref != viewport) {
                        ((JComponent) ref).removeComponentListener(this);
                        viewportRef = null;
                    }
                } else {
                    viewportRef = null;
                }
            }
            // No viewport being watched so start listening to this one
            if (viewportRef == null) {
                viewport.addComponentListener(this);
                viewportRef = new WeakReference(viewport);
            }
            // Once we're listening to a viewport do the layout
            int n = getViewCount();
            // Remembered so componentResized can ignore resizes that leave the width unchanged.
            viewportWidth = viewport.getExtentSize().width;
            Insets i = c.getInsets();
            // The right inset is not subtracted
            contentWidth = viewportWidth - i.left - getLeftInset();
            // Size to content if it's within the wrap else wrap and scroll as usual
            int size = Math.min(targetSpan, contentWidth);
            // Axis 0 is X_AXIS, so the horizontal pass reads the CSS width.
            CSS.Attribute a = axis == 0 ? CSS.Attribute.WIDTH : CSS.Attribute.HEIGHT;
            for (int j = 0; j < n; j++) {
                View view = getView(j);
                int min = (int) view.getMinimumSpan(axis);
                int max = (int) view.getMaximumSpan(axis);
                CssLength cssLength = CssLength.parse((view.getAttributes()).getAttribute(a));
                // A percentage pins the child. Its span is the resolved length against the fitted
                // size, but never below the child's own minimum.
                if (cssLength != null && cssLength.isPercentage()) {
                    min = Math.max((int) cssLength.resolve(size), min);
                    max = min;
                }
                if (max < size) {
                    // fits in the view... align it
                    int align = (int) ((size - max) * view.getAlignment(axis));
                    offsets[j] = align;
                    spans[j] = max;
                } else {
                    // doesn't fit in the view... view it
                    offsets[j] = 0;
                    // May exceed size when the child's minimum is wider, which leaves the child
                    // wider than the visible width.
                    spans[j] = Math.max(min, size);
                }
            }
        } else {
            // Cleanup
            if (viewportRef != null) {
                Object ref;
                if ((ref = viewportRef.get()) != null) {
                    ((JComponent) ref).removeComponentListener(this);
                }
                viewportRef = null;
            }
            super.layoutMinorAxis(targetSpan, axis, offsets, spans);
        }
    }

    /**
     * To avoid leaking references we're deregistering when the parent is nulled.
     */
    public void setParent(View parent) {
        if (parent == null && viewportRef != null) {
            Object ref;
            if ((ref = viewportRef.get()) != null) {
                ((JComponent) ref).removeComponentListener(this);
            }
            viewportRef = null;
        }
        super.setParent(parent);
    }

    // ********************************************************************************************
    //
    // Component listener
    //

    public void componentResized(ComponentEvent e) {
        // Only resizes of a JViewport are handled, and only when its extent width differs from the
        // last layout.
        if (!(e.getSource() instanceof JViewport))
            return;
        JViewport v = (JViewport) e.getSource();
        if (viewportWidth != v.getExtentSize().width) {
            if (getDocument() instanceof AbstractDocument) {
                AbstractDocument doc2 = (AbstractDocument) getDocument();
                // The view tree is invalidated under the document read lock so the document cannot
                // change while layout is being reset. Documents that are not AbstractDocument are
                // ignored.
                doc2.readLock();
                try {
                    // Notify the paragraphs and the text view
                    layoutChanged(X_AXIS);
                    preferenceChanged(null, true, true);
                } finally {
                    doc2.readUnlock();
                }
            }
        }
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    // ********************************************************************************************
    //
    // Rendering
    //

    public void paint(Graphics g, Shape allocation) {
        // After the normal pass, paragraphs that carry floats are painted a second time, so their
        // floats are drawn over the siblings they overhang.
        super.paint(g, allocation);
        Rectangle alloc;
        if (allocation instanceof Rectangle) {
            alloc = (Rectangle) allocation;
        } else {
            alloc = allocation.getBounds();
        }
        int n = getViewCount();
        int x = alloc.x + getLeftInset();
        int y = alloc.y + getTopInset();
        Rectangle clip = g.getClipBounds();
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            if (v instanceof RowParagraphView) {
                RowParagraphView prg = (RowParagraphView) v;
                if (prg.getLeftFloatHeight() > 0 || prg.getRightFloatHeight() > 0) {
                    tempRect.x = x + getOffset(X_AXIS, i);
                    tempRect.y = y + getOffset(Y_AXIS, i);
                    tempRect.width = getSpan(X_AXIS, i);
                    tempRect.height = getSpan(Y_AXIS, i);
                    // A float paragraph is repainted only when its bottom edge lies above the
                    // bottom of the clip.
                    if ((tempRect.y + tempRect.height) < (clip.y + clip.height)) {
                        paintChild(g, tempRect, i);
                    }
                }
            }
        }
    }

    // ********************************************************************************************
    //
    // Move down and up inside text
    //

    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        int ret = super.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
        // When a move that is neither SOUTH nor EAST finds no position, the query is repeated with
        // no start position (-1) moving EAST rather than returning -1.
        if (ret == -1 && direction != SwingConstants.SOUTH && direction != SwingConstants.EAST) {
            ret = super.getNextVisualPositionFrom(-1, Position.Bias.Backward, a, SwingConstants.EAST, biasRet);
        }
        return ret;
    }
}
