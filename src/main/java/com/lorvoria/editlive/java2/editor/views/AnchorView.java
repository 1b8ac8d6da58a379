package com.lorvoria.editlive.java2.editor.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.InlineView;

/**
 * An inline view that marks named anchors with a dotted blue underline and
 * paints a border through a BorderPainter.
 */
public class AnchorView extends InlineView {

    private Color foreground = null;
    private Element element;
    private boolean isNamedAnchor = false;
    private BorderPainter borderPainter;

    /**
     * Constructs an AnchorView object.
     *
     * @param elem the element to represent.
     */
    public AnchorView(Element elem) {
        super(elem);
        this.element = elem;
        borderPainter = new BorderPainter( this.element, this);
    }

    /**
     * Fetch the foreground color to use.
     */
    public Color getForeground() {
        if (foreground != null) {
            return foreground;
        }
        return super.getForeground();
    }

    /**
     * Maps the x coordinate to an offset in this view.  The offset is never
     * past the last character of the view and the bias is always forward.
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        GlyphView view = this;
        Position.Bias b = null;
        
        FontMetrics metrics = getFontMetrics();
        Rectangle alloc = ( a instanceof Rectangle ) ? (Rectangle) a : a.getBounds();
        int p0 = view.getStartOffset();
        int p1 = view.getEndOffset();
        TabExpander expander = view.getTabExpander();
        Segment s = view.getText(p0, p1);
        // The x position is measured from the allocation's left edge with rounding, so a point
        // past the middle of a character lands after it.
        int pos = offsetAtX( s, metrics, alloc.x, (int)x, expander, p0, true );
        int offs = p0 + pos;
        // Example: start 5, end 9 and x past the text give pos 4, so offs 9 becomes 8.
        if (offs == p1) {
            // no need to return a position larger than the end offset
            offs -= 1;
        }
        
        b = Position.Bias.Forward;
        
        bias[0] = b;
        return offs;
    }

    /**
     * Returns the offset within the segment of the character at x, when the
     * text starts at x0.  With round set, an x in the right half of a
     * character gives the offset after it.
     */
    public static final int offsetAtX(Segment segment, FontMetrics metrics, int x0, int x,
            TabExpander expander, int startOffset, boolean round) {
        // A point at or left of the text start maps to offset 0.
        if (x0 >= x) {
            return 0;
        }
        int currX = x0;
        int nextX = currX;
        char[] txt = segment.array;
        int txtOffset = segment.offset;
        int txtCount = segment.count;
        int n = segment.offset + segment.count;
        for (int i = segment.offset; i < n; i++) {
            // Tab stops are found at the document offset startOffset + (i - txtOffset). Without an
            // expander a tab is as wide as a space.
            if (txt[i] == '\t') {
                if (expander != null) {
                    nextX = (int) expander.nextTabStop(nextX, startOffset + i - txtOffset);
                } else {
                    nextX += metrics.charWidth(' ');
                }
            } else {
                nextX += metrics.charWidth(txt[i]);
            }
            // The hit range is half open: [currX, nextX).
            if (x >= currX && x < nextX) {
                // Example: a character spans 10 to 18. x 14 gives 4 >= 4, the offset after it, and
                // x 13 gives the offset before it.
                if (round && x - currX >= nextX - x) {
                    return i + 1 - txtOffset;
                }
                return i - txtOffset;
            }
            currX = nextX;
        }
        // A point right of all the text maps to count, the offset after the last character.
        return txtCount;
    }

    /**
     * Moves the caret within this view.  Up and down use the magic caret
     * position; left and right step one character and return -1 at the edges.
     */
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        View view = this;
        int startOffset = view.getStartOffset();
        int endOffset = view.getEndOffset();

        JTextComponent tc;
        switch(direction) {
        case SwingConstants.NORTH:
        case SwingConstants.SOUTH:
            {
                // pos -1 means the caret is entering from another view. A caret already here
                // cannot move up or down within this line.
                if (pos != -1) {
                    return -1;
                }
                tc = (JTextComponent) view.getContainer();
                // A null container fails this check, so pos, which is -1 here, is returned.
                if (tc instanceof JTextComponent) {
                    Caret caret = tc.getCaret();
                    Point magicPoint = caret != null ? caret.getMagicCaretPosition() : null;
                    // Without a magic caret position the caret enters at the start.
                    if (magicPoint == null) {
                        biasRet[0] = Position.Bias.Forward;
                        return startOffset;
                    }
                    Rectangle bounds;
                    if (a instanceof Rectangle) {
                        bounds = (Rectangle) a;
                    } else {
                        bounds = a.getBounds();
                    }
                    // A magic x outside this view returns -1, so the caller tries other views.
                    if (magicPoint.x < bounds.x
                        || magicPoint.x >= bounds.x + bounds.width) {
                        return -1;
                    }
                    return view.viewToModel(magicPoint.x, bounds.y, a, biasRet);
                }
                return pos;
            }
        case SwingConstants.EAST:
            {
                // A view starting at the document length only accepts a caret entering at its
                // start.
                if (startOffset == view.getDocument().getLength()) {
                    if (pos == -1) {
                        biasRet[0] = Position.Bias.Forward;
                        return startOffset;
                    }
                    return -1;
                }
                else {
                    // Example: start 5, end 9. Entering gives 5 and pos 7 gives 8, while pos 8
                    // gives -1 so the next view takes over.
                    if (pos == -1) {
                        biasRet[0] = Position.Bias.Forward;
                        return startOffset;
                    }
                    else if (pos == endOffset) {
                        return -1;
                    }
                    if (++pos == endOffset) {
                        return -1;
                    }
                    biasRet[0] = Position.Bias.Forward;
                    return pos;
                }
            }
        case SwingConstants.WEST:
            {
                if (startOffset == view.getDocument().getLength()) {
                    if (pos == -1) {
                        biasRet[0] = Position.Bias.Forward;
                        return startOffset;
                    }
                    return -1;
                }
                else {
                    // Moving left into the view lands on the last character, endOffset - 1. From
                    // the start offset it returns -1.
                    if (pos == -1) {
                        biasRet[0] = Position.Bias.Forward;
                        return endOffset - 1;
                    }
                    else if (pos == startOffset) {
                        return -1;
                    }
                    biasRet[0] = Position.Bias.Forward;
                    return pos - 1;
                }
            }
        default:
            throw new IllegalArgumentException("Bad direction: " + direction);
        }
    }

    /**
     * Update any cached values that come from attributes.
     */
    protected void setPropertiesFromAttributes() {
        foreground = null;
        isNamedAnchor = false;
        super.setPropertiesFromAttributes();
        if ( borderPainter != null ) {
            borderPainter.loadAttributes();
        }
        
        // Swing's HTML model stores an anchor's attributes as a nested set under HTML.Tag.A.
        AttributeSet sas = (AttributeSet) element.getAttributes().getAttribute(HTML.Tag.A);
        // an anchor with a name but no href is a named anchor
        if (sas != null) {
          Object href = sas.getAttribute(HTML.Attribute.HREF);
          if (href == null) {
              Object name = sas.getAttribute(HTML.Attribute.NAME);
              if (name != null) {
                  isNamedAnchor = true;    
              }
          }
        }
    }

    /**
     * Renders using the given rendering surface and area on that surface.
     * Named anchors get a dotted blue underline.
     *
     * @param g the rendering surface to use
     * @param allocation the allocated region to render into
     * @see View#paint
     */
    public void paint(Graphics g, Shape allocation) {
        Rectangle rect = ( allocation instanceof Rectangle ) ? (Rectangle)allocation : 
          allocation.getBounds();
        super.paint(g, rect);
        
        if (isNamedAnchor) {
            int startOffset = getStartOffset();
            int endOffset = getEndOffset();    
            View parent = getParent();
            // Trailing whitespace is trimmed only when this view ends where its parent does, so
            // the underline stops at the last word.
            if ((parent != null) && (parent.getEndOffset() == endOffset)) {
                // strip trailing whitespace
                Segment segment = getText(startOffset, endOffset);
                while ((segment.count > 0) && 
                        Character.isWhitespace(segment.array[segment.offset + segment.count - 1])) {
                    endOffset -= 1;
                    segment.count -= 1;
                }
            }
            
            int diff = rect.x;
            int currentOffset = getStartOffset();

            if (currentOffset != startOffset) {
                diff += (int)getGlyphPainter().getSpan(this, currentOffset, startOffset,
                        getTabExpander(), diff);
            }
            // p1 is the right end of the underline: x plus the width of the text up to the trimmed
            // end.
            int p1 = diff + (int)getGlyphPainter().getSpan(this, startOffset, endOffset,
                    getTabExpander(), diff);
            
            // The line is one pixel below the descent line. Example: y 0, height 16 and descent 4
            // give 13.
            int y = rect.y + rect.height - (int) getGlyphPainter().getDescent(this);
            y += 1;

            // Swing paints with Graphics2D, which the dashed stroke needs.
            Graphics2D g2d = (Graphics2D)g;
            Stroke originalStroke = g2d.getStroke();
            // The dash is 3 pixels on and 3 pixels off.
            float[] dash = { 3f, 3f };
            g2d.setColor( Color.blue );
            g2d.setStroke( new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, dash, 0 ));
            g2d.drawLine( diff, y, p1, y );
            
            // The stroke is restored so the border below draws with the original stroke.
            g2d.setStroke( originalStroke );
        }
        
        // The border is painted last, over both the text and the underline.
        borderPainter.paint( g, rect );
    }
}
