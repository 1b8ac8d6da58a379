package com.lorvoria.editlive.java2.editor.views;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import com.lorvoria.editlive.java2.editor.parser.CssLength;

/**
 * A view implementing the horizontal rule html element.
 *
 */
public class HRuleView extends View {

    /**
     * Alignment to use if not specified in the associated element. Default
     * is centered.
     */
    private int alignment;

    /**
     * NOSHADE attribute, if found in the element.
     */
    private String noShade;

    /**
     * Size attribute, if found in the element.
     */
    private int size;

    /**
     * WIDTH attribute, if found in the element.
     */
    private CssLength widthSpec;

    /**
     * Color attribute, if found in the element.
     */
    private Color color;

    /**
     * The margins of the rule.
     */
    private float marginLeft, marginRight, marginTop, marginBottom;

    /**
     * Current viewAttributes.
     */
    private AttributeSet viewAttributes;

    /**
     * Creates a new HRuleView object.
     *
     * @param elem View's element
     */
    public HRuleView(Element elem) {
        // Any values set here are replaced by loadStyles.
        super(elem);
        this.alignment = 0;
        this.noShade = null;
        this.size = 0;
        loadStyles();
    }

    protected void loadStyles() {
        HTMLDocument doc = (HTMLDocument) getDocument();
        StyleSheet sheet = doc.getStyleSheet();
        Element elem = getElement();
        AttributeSet attr = elem.getAttributes();
        viewAttributes = sheet.getViewAttributes(this);
        // 1 is StyleConstants.ALIGN_CENTER.
        alignment = 1;
        size = 0;
        noShade = null;
        widthSpec = null;
        if (viewAttributes != null) {
            Object a = viewAttributes.getAttribute(HTML.Attribute.ALIGN);
            if (a == null)
                a = viewAttributes.getAttribute(CSS.Attribute.TEXT_ALIGN);
            if (a == null) {
                alignment = 1;
            } else {
                // Used only when ALIGN or TEXT_ALIGN is present. Otherwise the rule stays centred.
                alignment = StyleConstants.getAlignment(viewAttributes);
            }
            noShade = (String) attr.getAttribute(HTML.Attribute.NOSHADE);
            Object oSize = attr.getAttribute(HTML.Attribute.SIZE);
            if (oSize != null && oSize instanceof String) {
                try {
                    size = Integer.parseInt((String) oSize);
                } catch (NumberFormatException e) {
                    // A size that is not a plain number, such as "2px", keeps the default.
                }
            }
            Object oWidthSpec = viewAttributes.getAttribute(CSS.Attribute.WIDTH);
            // Stays null unless an HTML or CSS colour is given. A colour switches painting to a
            // solid fill.
            color = (viewAttributes.getAttribute(HTML.Attribute.COLOR) == null && viewAttributes.getAttribute(CSS.Attribute.COLOR) == null) ? null : StyleConstants.getForeground(viewAttributes);
            if (oWidthSpec != null) {
                // A width is resolved at paint time against the allocation minus the left and
                // right margins.
                widthSpec = CssLength.parse(oWidthSpec);
            }
            // Read the margin sizes
            marginTop = readMargin(CSS.Attribute.MARGIN_TOP, viewAttributes);
            marginBottom = readMargin(CSS.Attribute.MARGIN_BOTTOM, viewAttributes);
            marginLeft = readMargin(CSS.Attribute.MARGIN_LEFT, viewAttributes);
            marginRight = readMargin(CSS.Attribute.MARGIN_RIGHT, viewAttributes);
        } else {
            marginTop = marginBottom = marginLeft = marginRight = 0;
        }
        // After loading, size is at least 2. A missing SIZE and a SIZE of 1 both give 2.
        size = Math.max(2, size);
    }

    /**
     * Not implemented.
     *
     * @param pos
     * @param b
     * @param a
     * @param direction
     * @param biasRet
     * @return -1
     * @throws BadLocationException
     */
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        return -1;
    }

    private float readMargin(CSS.Attribute which, AttributeSet attributes) {
        CssLength cssLength = CssLength.parse(attributes.getAttribute(which));
        // A missing or unparsable margin counts as 0.
        return cssLength != null ? cssLength.getValue() : 0.0f;
    }

    /**
     * Paints the rule.
     *
     * @param g the graphics context
     * @param allocation the shape (should be a rectangle) to render into
     */
    public void paint(Graphics g, Shape allocation) {
        Rectangle alloc;
        if (allocation instanceof Rectangle) {
            alloc = (Rectangle) allocation;
        } else {
            alloc = allocation.getBounds();
        }
        int rightOffset = 0;
        // The 3 pixel gap matches the 3 + 3 added in getPreferredSpan.
        int yOffset = alloc.y + 3 + (int) marginTop;
        int width = alloc.width - (int) (marginLeft + marginRight);
        if (widthSpec != null) {
            width = (int) widthSpec.resolve(width);
        }
        int height = alloc.height - (6 + (int) marginTop + (int) marginBottom);
        if (size > 0) {
            height = size;
        }
        int xOffset = 0;
        switch (alignment) {
            case StyleConstants.ALIGN_CENTER:
                // Centring uses the full allocation width and ignores the margins. For example,
                // with alloc.x 0, width 400 and a rule 190 wide, xOffset is 105.
                xOffset = alloc.x + alloc.width / 2 - width / 2;
                break;
            case StyleConstants.ALIGN_RIGHT:
                xOffset = alloc.x + alloc.width - width - (int) marginRight;
                break;
            default:
                xOffset = alloc.x + (int) marginLeft;
                break;
        }
        // A fill is used when NOSHADE is given (the parser gives it the value "noshade") or when
        // any colour is set.
        if (noShade != null || color != null) {
            if (color != null) {
                g.setColor(color);
            } else {
                g.setColor(Color.black);
            }
            g.fillRect(xOffset, yOffset, width, height);
        } else {
            Color bg = getContainer().getBackground();
            Color shadow;
            Color light;
            if (bg == null || bg.equals(Color.white)) {
                shadow = Color.darkGray;
                light = Color.lightGray;
            } else {
                shadow = Color.darkGray;
                light = Color.white;
            }
            // This draws a bevelled outline: the light colour on the right and bottom edges, the
            // shadow on the top and left.
            g.setColor(light);
            g.drawLine(xOffset + width - 1, yOffset,
                xOffset + width - 1, yOffset + height - 1);
            g.drawLine(xOffset, yOffset + height - 1,
                xOffset + width - 1, yOffset + height - 1);
            g.setColor(shadow);
            g.drawLine(xOffset, yOffset, xOffset + width - 1, yOffset);
            g.drawLine(xOffset, yOffset, xOffset, yOffset + height - 1);
            return;
        }
    }

    /**
     * Determines the preferred span for this view along an axis.
     *
     * @param axis may be either View.X_AXIS or View.Y_AXIS
     * @return the span the view would like to be rendered into
     */
    public float getPreferredSpan(int axis) {
        switch (axis) {
            case X_AXIS:
                // Returns 1 with a resize weight of 1, so the width comes from the parent's
                // stretching.
                return 1.0f;
            case Y_AXIS:
                if (size > 0) {
                    // For example, size 2 with no margins gives 8.
                    return (size + 3 + 3 + marginTop + marginBottom);
                } else {
                    if (noShade != null) {
                        return 8.0f + marginTop + marginBottom;
                    } else {
                        return 6.0f + marginTop + marginBottom;
                    }
                }
            default:
                throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }

    /**
     * Determines the resizability of the view along the given axis.  A value
     * of 0 or less is not resizable.  This returns 1 along the X_AXIS and
     * 0 along the Y_AXIS.
     *
     * @param axis may be either View.X_AXIS or View.Y_AXIS
     * @return the resize weight
     */
    public int getResizeWeight(int axis) {
        if (axis == X_AXIS) {
            return 1;
        } else if (axis == Y_AXIS) {
            return 0;
        }
        return 0;
    }

    /**
     * Determines how attractive a break opportunity in this view is.
     * A break is forced along the X_AXIS.
     *
     * @param axis  The axis being laid out along, X_AXIS or Y_AXIS
     * @param pos The position within the views direct range to consider
     *  fragmenting at
     * @param len The length along the axis in view space that the fragmented
     *  view needs to occupy
     * @return Attractiveness to break, where higher values mean more
     *  attractive.
     */
    public int getBreakWeight(int axis, float pos, float len) {
        if (axis == View.X_AXIS) {
            // A forced break on X keeps the rule on a line of its own in flowing layouts.
            return View.ForcedBreakWeight;
        }
        return View.BadBreakWeight;
    }

    /**
     * This view cannot be broken.
     *
     * @param axis may be either X_AXIS or Y_AXIS
     * @param offset  the location in the document model that
     *   a broken view is desired.
     * @param pos the position along the axis that the broken view would
     *   occupy >= 0.
     * @param len specifies the distance along the axis where a potential
     *   break is desired >= 0
     * @return null
     */
    public View breakView(int axis, int offset, float pos, float len) {
        return null;
    }

    /**
     * Provides a mapping from the document model coordinate space
     * to the coordinate space of the view mapped to it.
     *
     * @param pos the position to convert >= 0
     * @param a the allocated region to render into
     * @param b bias toward the previous character or the
     *  next character represented by the offset, in case the
     *  position is a boundary of two views.
     * @return the bounding box of the given position, or null if the
     *  position is outside this view
     * @exception BadLocationException  if the given position does not
     *   represent a valid location in the associated document
     * @see View#modelToView
     */
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        // The result is a zero-width caret at the left edge, moved to the right edge for the end
        // offset. It is null outside the element's range.
        if ((pos >= p0) && (pos <= p1)) {
            Rectangle r = a.getBounds();
            if (pos == p1 || pos == p1) {
                r.x += r.width;
            }
            r.width = 0;
            return r;
        }
        return null;
    }

    /**
     * Provides a mapping from the view coordinate space to the logical
     * coordinate space of the model.
     *
     * @param x x coordinate of the view location to convert
     * @param y y coordinate of the view location to convert
     * @param a the allocated region to render into
     * @return the location within the model that best represents the
     *  given point of view
     * @see View#viewToModel
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        // Any point maps to the start of the rule, with forward bias.
        bias[0] = Position.Bias.Forward;
        return getStartOffset();
    }

    /**
     * Return the view attributes.
     *
     * @return the attribute set
     * @see View#getAttributes
     */
    public AttributeSet getAttributes() {
        // These are the stylesheet view attributes read by loadStyles, not the element's
        // attributes.
        return viewAttributes;
    }

    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        super.changedUpdate(e, a, f);
        int offset = e.getOffset();
        // Styles are reloaded only when the change covers the whole element range.
        if (offset <= getStartOffset() && (offset + e.getLength() >= getEndOffset())) {
            loadStyles();
        }
    }
}
