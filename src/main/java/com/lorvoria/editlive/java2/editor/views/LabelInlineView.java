/*
 * Draws an anchor-style inline run with the decorator's image at its left edge and its alternate
 * image at its right edge, adding their widths to its preferred X span. Paint, child allocation,
 * caret movement and both coordinate mappings shrink the allocation by the two widths before
 * calling AnchorView, with a depth counter so a nested call on this view does not shrink it twice.
 * The full painted rectangle is kept in bounds for the click tests and the end-of-view caret.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.CursorProvider;
import com.lorvoria.editlive.common.ExtendedMouseListener;
import com.lorvoria.editlive.java2.editor.EPane;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * An anchor-like inline view with a decorator image at its start and an
 * alternate decorator image at its end.  Clicks on either image are passed
 * on to the decorator.
 */
public class LabelInlineView extends AnchorView implements ExtendedMouseListener, CursorProvider {


    /**
     * Nesting depth of adjustShape; every adjustShape must be paired with endShapeAdjust, or later
     * calls stop shrinking the allocation.
     */
    private int shapeDepth = 0;
    private int spanDepth = 0;
    private IconTextView decorator;

    public LabelInlineView(Element element, Object renderContext) {
        super(element);
        decorator = new IconTextView( this, renderContext );
        decorator.setCheckAdjacent(true);
    }

    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        decorator.loadImages(getContainer());
    }

    public float getPreferredSpan(int axis) {
        // The superclass span is measured before adjustSpan raises the depth, and endSpanMeasure
        // lowers it again. Along X, text 50 wide with images 12 and 10 wide gives 72; along Y the
        // tallest of the text and both images wins.
        float pref = adjustSpan( axis, super.getPreferredSpan(axis));
        endSpanMeasure();
        return pref;
    }

    // only the outermost call adds room for the decorator images
    private float adjustSpan( int axis, float pref ) {
        if( spanDepth == 0 ) {
            if (axis == X_AXIS) {
                pref += (decorator.getWidth() + decorator.getAltWidth());
            } else {
                pref = Math.max( Math.max( decorator.getHeight(), decorator.getAltHeight()), pref );
            }
        }
        spanDepth++;
        return pref;
    }
  
    private void endSpanMeasure() {
        spanDepth--;
    }
    
    private void endShapeAdjust() {
        shapeDepth--;
    }

    public void paint(Graphics g, Shape a) {
        Rectangle r = toRectangle( a );
        decorator.paintImage(getContainer(), g, r.x, r.y);
        // With x at 100, width 80 and a 10-pixel alternate image, that image starts at 170.
        int altX = r.x + r.width - decorator.getAltWidth();
        decorator.paintAltImage(getContainer(), g, altX, r.y);
        // The full allocation is copied before adjustShape, which translates and resizes this same
        // Rectangle object in place.
        bounds.setBounds( r );
        a = adjustShape(a);
        super.paint(g, a);
        endShapeAdjust();
    }

    /**
     * Sets the parent of this view.  This is reimplemented to provide
     * the superclass behavior as well as pass on the command handler of the
     * enclosing EPane to the decorator.
     *
     * @param parent the super view.
     */
    public void setParent(View parent) {
        super.setParent(parent);

        // pick up the command handler
        JTextPane host = (JTextPane) getContainer();
        if (host != null) {
            Container wrapper = host.getParent();
            while (( wrapper != null ) && !( wrapper instanceof EPane)) {
                wrapper = wrapper.getParent();
            }
            if( wrapper != null ) {
                decorator.setCommandHandler(( (EPane)wrapper).getCommandHandlerForwarder() );
            }
        }
    }

    /**
     * Full rectangle of the last paint; it is empty at 0,0 until the first paint, so click and
     * end-caret tests before then use those values.
     */
    private Rectangle bounds = new Rectangle();

    // ---- mouse listener methods --------------------------------------

    public void mouseClicked(MouseEvent event) {
        // Only clicks over either image reach the decorator: with bounds at x 100 and 80 wide and
        // images 12 and 10 wide, that is x below 112 or above 170.
        if( isNearStart(event.getX()) || isNearEnd(event.getX())) {
            decorator.forwardMouseEvent(event);
        }
    }

    private boolean isNearStart( float x) {
        return x < bounds.x + decorator.getWidth();
    }
  
    private boolean isNearEnd( float x) {
        return x > bounds.x + bounds.width - decorator.getAltWidth();
    }
  
    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    private Rectangle toRectangle( Shape a ) {
        return ( a instanceof Rectangle ) ? (Rectangle)a : a.getBounds();        
    }
  
    // only the outermost call removes the room of the decorator images
    private Shape adjustShape(Shape a) {
        if(shapeDepth == 0) {
            Rectangle r = toRectangle( a );
            // Shifts right past the start image and drops both widths: x 100 and width 80 become x
            // 112 and width 58.
            r.translate(decorator.getWidth(), 0);
            r.setSize( r.width - (decorator.getWidth() + decorator.getAltWidth()), r.height);
            a = r;
        }
        shapeDepth++;
        return a;
    }
  
    public Shape getChildAllocation(int index, Shape a) {
        a = adjustShape(a);
        Shape result = super.getChildAllocation(index, a);
        endShapeAdjust();
        return result;
    }

    public int getNextVisualPositionFrom(int offs, Position.Bias bias, Shape a, int direction,
                                       Position.Bias[] biasRet)
                                       throws BadLocationException {
        a = adjustShape(a);
        int result = super.getNextVisualPositionFrom(offs, bias, a, direction, biasRet);

        // allow the caret to be positioned at the end of the view
        if (( result == -1) &&
                ( offs == ( getEndOffset() - 1))) {
            result = getEndOffset();
            biasRet[0] = Position.Bias.Backward;
        }
        
        endShapeAdjust();
        return result;
    }

    public Shape modelToView(int pos, Shape a, Position.Bias bias) throws BadLocationException {
        a = adjustShape(a);
        
        Shape result = super.modelToView(pos, a, bias);
        
        if (( pos == getEndOffset() ) && ( bias == Position.Bias.Backward )) {
            // The result's rectangle becomes a zero-width caret at the left edge of the alternate
            // image, spanning the full painted height.
            Rectangle r = toRectangle( result );
            r.x = bounds.x + bounds.width - decorator.getAltWidth();
            r.y = bounds.y;
            r.width = 0;
            r.height = bounds.height;
        }
        
        endShapeAdjust();
        return result;
    }
    
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias) {
        
        // Tested against the unshrunk bounds before any adjustment, so a point over the alternate
        // image maps to the end offset with backward bias, matching modelToView; other points go
        // to AnchorView, which never returns past the last character.
        if (isNearEnd(x)) {
            bias[0] = Position.Bias.Backward;
            return getEndOffset();
        }

        int result = super.viewToModel( x, y, adjustShape(a), bias);
        endShapeAdjust();
        return result;
    }
  
    public boolean equals( Object obj ) {
        if (obj instanceof LabelInlineView) {
            LabelInlineView other = (LabelInlineView) obj;
            // Two views are equal when their decorators are equal, whatever their elements.
            return decorator.equals( other.decorator );
        }
        return false;
    }

    // ---- CursorProvider methods --------------------------------------

    public Cursor getCursorForView() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
