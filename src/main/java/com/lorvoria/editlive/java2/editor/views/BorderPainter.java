/*
 * Reads the CSS border properties of an HTML view's attributes into per-side and default width,
 * style and color values, and paints the four border edges with Java2D. loadAttributes must run
 * first. It clears the state, reads shorthand properties before longhand ones so that later reads
 * overwrite earlier ones, and rebuilds the padding from the margin and the stylesheet box
 * painter's insets. getBorderInsets and paint both offset by that padding and resolve each side
 * the same way: the side's own value, then the default, then a fixed fallback. drawBorderSide
 * renders one edge per style, and ridge is built from the inset and outset renderings.
 */
package com.lorvoria.editlive.java2.editor.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.StringTokenizer;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.lorvoria.editlive.java2.editor.css.CssAttributes;
import com.lorvoria.editlive.java2.editor.parser.CssColorReader;
import com.lorvoria.editlive.java2.editor.parser.CssLength;

/**
 * Implements SwingConstants so that TOP, LEFT, BOTTOM and RIGHT can be used unqualified, both as
 * box-painter sides and as the edge selector in drawBorderSide.
 */
public class BorderPainter implements SwingConstants
{
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.views.BorderPainter");

    // Border style codes
    private static final int BORDER_STYLE_NONE = 0;
    /**
     * The codes are distinct non-negative numbers, so -1 can mean "not specified" in every style
     * field. drawBorderSide has no case for NONE or HIDDEN, so both draw nothing.
     */
    private static final int BORDER_STYLE_DASHED = 1;
    private static final int BORDER_STYLE_OUTSET = 2;
    private static final int BORDER_STYLE_DOTTED = 3;
    private static final int BORDER_STYLE_DOUBLE = 4;
    private static final int BORDER_STYLE_GROOVE = 5;
    private static final int BORDER_STYLE_HIDDEN = 6;
    private static final int BORDER_STYLE_INSET = 7;
    private static final int BORDER_STYLE_RIDGE = 8;
    private static final int BORDER_STYLE_SOLID = 9;
    
    /**
     * The element is used only to reach its document, which loadAttributes casts to HTMLDocument
     * to get the stylesheet. The view supplies the attributes and is passed to the box painter's
     * getInset.
     */
    protected Element element;
    protected View view;

    /**
     * Defaults come from the border shorthand and from border-width, border-style and
     * border-color. -1 or null means not set.
     */
    protected int defaultWidth = -1;
    protected Color defaultColor = null;
    protected int defaultStyle = -1;

    /**
     * Per-side values are filled from the side shorthands and the side longhands. At paint time
     * they take precedence over the defaults through the get*OrDefault methods.
     */
    protected Color bottomColor = null;
    protected Color leftColor = null;
    protected Color rightColor = null;
    protected Color topColor = null;
    protected int bottomStyle = -1;
    protected int leftStyle = -1;
    protected int rightStyle = -1;
    protected int topStyle = -1;
    protected int bottomWidth = -1;
    protected int leftWidth = -1;
    protected int rightWidth = -1;
    protected int topWidth = -1;
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);    
    /**
     * Holds margin plus box-painter insets per side: the distance from the view's shape to the
     * border lines. Until loadAttributes runs reset, it is the shared EMPTY_INSETS.
     */
    private Insets padding = EMPTY_INSETS;
    /**
     * Stored by reference by setMargin and applied again at the end of loadAttributes, so a margin
     * set earlier survives a reload.
     */
    private Insets margin = new Insets(0, 0, 0, 0);
    /**
     * The single instance that getBorderInsets overwrites and returns on every call, so a caller
     * holding it sees later values.
     */
    private Insets borderInsets = new Insets(0, 0, 0, 0);
    private AttributeSet attributes;
    /**
     * Stays null until loadAttributes runs. setMargin calls getInset on it, so calling setMargin
     * before the first loadAttributes throws a NullPointerException.
     */
    private StyleSheet.BoxPainter boxPainter;
                                                  
    /**
     * Scratch output of parseBorderShorthand. Callers must copy these values before the next
     * parse, which resets them.
     */
    private int parsedWidth = -1;                                                    
    private int parsedStyle = -1;                                                    
    private Color parsedColor = null;                                                    
    
    /**
     * Does no parsing. Until loadAttributes runs, every width resolves to 0, so paint draws
     * nothing and padding stays zero.
     */
    public BorderPainter(Element element, View view)
    {
        this.element = element;
        this.view = view;
    }
    
    /**
     * Returns every side and default value to "not specified". The parsed* scratch fields and the
     * margin are left as they are.
     */
    protected void reset()
    {
        this.defaultStyle = -1;
        this.defaultWidth = -1;
        this.defaultColor = null;
        this.leftStyle = -1;
        this.leftWidth = -1;
        this.leftColor = null;
        this.rightStyle = -1;
        this.rightWidth = -1;
        this.rightColor = null;
        this.topStyle = -1;
        this.topWidth = -1;
        this.topColor = null;
        this.bottomStyle = -1;
        this.bottomWidth = -1;
        this.bottomColor = null;
        // A fresh instance, since setMargin writes into the padding insets
        this.padding = new Insets(0, 0, 0, 0);
    }

    /**
     * Each property is read in its own try block, so one bad value is only logged and the rest
     * still load. Order matters because later reads overwrite fields: shorthands first, then side
     * widths, then the border-wide width, style and color (which set defaults only), then side
     * styles and colors.
     */
    public void loadAttributes()
    {
        reset();                  
        this.attributes = view.getAttributes();
        // The box painter is derived from the current attributes, so it must be fetched again on
        // each load before setMargin uses it.
        this.boxPainter = ((HTMLDocument)element.getDocument()).getStyleSheet().getBoxPainter(attributes);

        // Border shorthand
        try
        {
            // Shorthand values go into the defaults only, so any side-specific value, whenever it
            // is read, takes precedence over them at paint time.
            parseBorderShorthand((String) attributes.getAttribute(CSS.Attribute.BORDER));
            if (parsedStyle != -1)
                defaultStyle = parsedStyle;

            if (parsedWidth != -1)
                defaultWidth = parsedWidth;

            if (parsedColor != null)
                defaultColor = parsedColor;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border attribute.", ex);
        }

        // Bottom
        try
        {
            // A side shorthand fills only the parts it names. For example, a border-bottom with
            // just a style leaves bottomWidth at -1, so the bottom width still falls back to the
            // default.
            parseBorderShorthand((String) attributes.getAttribute(CSS.Attribute.BORDER_BOTTOM));
            if (parsedStyle != -1)
                bottomStyle = parsedStyle;

            if (parsedWidth != -1)
                bottomWidth = parsedWidth;

            if (parsedColor != null)
                bottomColor = parsedColor;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border-bottom attribute.", ex);
        }

        // Left
        try
        {
            parseBorderShorthand((String) attributes.getAttribute(CSS.Attribute.BORDER_LEFT));
            if (parsedStyle != -1)
                leftStyle = parsedStyle;

            if (parsedWidth != -1)
                leftWidth = parsedWidth;

            if (parsedColor != null)
                leftColor = parsedColor;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border-left attribute.", ex);
        }

        // Right
        try
        {
            parseBorderShorthand((String) attributes.getAttribute(CSS.Attribute.BORDER_RIGHT));
            if (parsedStyle != -1)
                rightStyle = parsedStyle;

            if (parsedWidth != -1)
                rightWidth = parsedWidth;

            if (parsedColor != null)
                rightColor = parsedColor;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border-right attribute.", ex);
        }

        // Top
        try
        {
            parseBorderShorthand((String) attributes.getAttribute(CSS.Attribute.BORDER_TOP));
            if (parsedStyle != -1)
                topStyle = parsedStyle;

            if (parsedWidth != -1)
                topWidth = parsedWidth;

            if (parsedColor != null)
                topColor = parsedColor;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border-top attribute.", ex);
        }

        // Left Width
        try
        {
            // Runs after the side shorthands, so a side width property overrides the width from
            // that side's shorthand.
            int width = parseWidth(attributes.getAttribute(CSS.Attribute.BORDER_LEFT_WIDTH));
            if (width != -1)
                leftWidth = width;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception cocurred while parsing the left width attribute.", ex);
        }

        // Right Width
        try
        {
            int width = parseWidth(attributes.getAttribute(CSS.Attribute.BORDER_RIGHT_WIDTH));
            if (width != -1)
                rightWidth = width;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception cocurred while parsing the right width attribute.", ex);
        }

        // Top Width
        try
        {
            int width = parseWidth(attributes.getAttribute(CSS.Attribute.BORDER_TOP_WIDTH));
            if (width != -1)
                topWidth = width;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception cocurred while parsing the top width attribute.", ex);
        }

        // Bottom Width
        try
        {
            int width = parseWidth(attributes.getAttribute(CSS.Attribute.BORDER_BOTTOM_WIDTH));
            if (width != -1)
                bottomWidth = width;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception cocurred while parsing the bottom width attribute.", ex);
        }

        // Width
        try
        {
            // Sets the default only. If border-left yields width 1 and border-width yields 3, the
            // left edge draws at 1 and the other three edges at 3.
            int width = parseWidth(attributes.getAttribute(CSS.Attribute.BORDER_WIDTH));
            if (width != -1)
                defaultWidth = width;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border width attribute.", ex);
        }

        // Style
        try
        {
            int style = parseStyle(attributes.getAttribute(CSS.Attribute.BORDER_STYLE));
            if (style != -1)
                defaultStyle = style;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border style attribute.", ex);
        }

        // Color
        try
        {
            Color color = parseColor(attributes.getAttribute(CSS.Attribute.BORDER_COLOR));
            if (color != null)
                defaultColor = color;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border color attribute.", ex);
        }

        // Left Style
        try
        {
            // Side styles and colors are looked up with the CssAttributes keys, not with
            // CSS.Attribute constants.
            int style = parseStyle(attributes.getAttribute(CssAttributes.borderLeftStyle));
            if (style != -1)
                leftStyle = style;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border left style attribute.", ex);
        }

        // Right Style
        try
        {
            int style = parseStyle(attributes.getAttribute(CssAttributes.borderRightStyle));
            if (style != -1)
                rightStyle = style;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border right style attribute.", ex);
        }

        // Top Style
        try
        {
            int style = parseStyle(attributes.getAttribute(CssAttributes.borderTopStyle));
            if (style != -1)
                topStyle = style;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border top style attribute.", ex);
        }

        // Bottom Style
        try
        {
            int style = parseStyle(attributes.getAttribute(CssAttributes.borderBottomStyle));
            if (style != -1)
                bottomStyle = style;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border bottom style attribute.", ex);
        }

        // Left Color
        try
        {
            Color color = parseColor(attributes.getAttribute(CssAttributes.borderLeftColor));
            if (color != null)
                leftColor = color;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border left color attribute.", ex);
        }

        // Right Color
        try
        {
            Color color = parseColor(attributes.getAttribute(CssAttributes.borderRightColor));
            if (color != null)
                rightColor = color;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border right color attribute.", ex);
        }

        // Top Color
        try
        {
            Color color = parseColor(attributes.getAttribute(CssAttributes.borderTopColor));
            if (color != null)
                topColor = color;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border top color attribute.", ex);
        }

        // Bottom Color
        try
        {
            Color color = parseColor(attributes.getAttribute(CssAttributes.borderBottomColor));
            if (color != null)
                bottomColor = color;
        }
        catch (Exception ex)
        {
            LOG.debug("An exception occurred while parsing the border bottom color attribute.", ex);
        }
        // reset replaced padding with zeros, so the padding is rebuilt here from the kept margin
        // and the new box painter's insets.
        setMargin(margin);
    }

    /**
     * Reserves, per side, the resolved border width plus padding plus 2. Example: topWidth -1,
     * defaultWidth 3 and padding.top 5 give top = 3 + 5 + 2 = 10. A side with no width anywhere
     * reserves only padding + 2.
     */
    public Insets getBorderInsets()
    {
        borderInsets.top = getWidthOrDefault(topWidth) + padding.top;
        borderInsets.left = getWidthOrDefault(leftWidth) + padding.left;
        borderInsets.bottom = getWidthOrDefault(bottomWidth) + padding.bottom;
        borderInsets.right = getWidthOrDefault(rightWidth) + padding.right;
        
        borderInsets.top += 2;
        borderInsets.left += 2;
        borderInsets.bottom += 2;
        borderInsets.right += 2;
        
        return borderInsets;
    }

    public void setMargin(Insets margin)
    {
        this.margin = margin; 
        // The box painter's inset is a float and the cast truncates it, so an inset of 2.7 adds 2.
        padding.top = margin.top + (int)boxPainter.getInset(TOP, view);
        padding.left = margin.left + (int)boxPainter.getInset(LEFT, view);
        padding.bottom = margin.bottom + (int)boxPainter.getInset(BOTTOM, view);
        padding.right = margin.right + (int)boxPainter.getInset(RIGHT, view);
    }

    /**
     * Edges are drawn as lines along the rectangle inside the padding, in the order top, left,
     * bottom, right, so where edges overlap at a corner the later edge's pixels cover the earlier
     * one's.
     */
    public void paint(Graphics graphics, Shape shape)
    {
        Rectangle rect;
        if (shape instanceof Rectangle)
            rect = (Rectangle) shape;
        else
            rect = shape.getBounds();

        // Example: rect (0,0,100,50) with padding 5 on every side gives inner (5,5,90,40). The top
        // edge then runs from (5,5) to (95,5) and the right edge from (95,5) to (95,45).
        Rectangle inner = new Rectangle(rect.x + padding.left, rect.y + padding.top,
            rect.width - (padding.left + padding.right),
            rect.height - (padding.top + padding.bottom));
            
        drawBorderSide(graphics, getWidthOrDefault(topWidth),
            getStyleOrDefault(topStyle),
            getColorOrDefault(topColor), inner.x, inner.y, 
            (inner.width + inner.x), inner.y, TOP);

        drawBorderSide(graphics, getWidthOrDefault(leftWidth),
            getStyleOrDefault(leftStyle),
            getColorOrDefault(leftColor), inner.x, inner.y,
            inner.x, (inner.y + inner.height), LEFT);

        drawBorderSide(graphics,
            getWidthOrDefault(bottomWidth),
            getStyleOrDefault(bottomStyle),
            getColorOrDefault(bottomColor), inner.x,
            (inner.y + inner.height),
            (inner.x + inner.width),
            (inner.y + inner.height), BOTTOM);

        drawBorderSide(graphics, getWidthOrDefault(rightWidth),
            getStyleOrDefault(rightStyle),
            getColorOrDefault(rightColor),
            inner.x + inner.width, inner.y,
            inner.x + inner.width,
            inner.y + inner.height, RIGHT);
    }

    /**
     * The coordinates describe the edge line itself. paint passes equal y values for top and
     * bottom and equal x values for left and right, and the inset and outset cases rely on that to
     * get a zero height or zero width.
     */
    protected void drawBorderSide(Graphics graphics, int width,
                                  int style, Color color, int x1, int y1,
                                  int x2, int y2, int side)
    {
        Graphics2D g2 = (Graphics2D) graphics;
        // Dashed, dotted and solid replace the stroke, so it is saved here and restored once the
        // side is drawn. That keeps each side's stroke from leaking into the next side or the
        // caller.
        Stroke oldStroke = g2.getStroke();
        // Unset widths resolve to 0, so a side with no width draws nothing in any style.
        if (width > 0)
        {
            g2.setColor(color);
            switch (style)
            {
                case BORDER_STYLE_DASHED:
                {
                    // Dash and gap are both three times the width. Width 2 gives 6 px on and 6 px
                    // off.
                    float[] dashes = new float[2];
                    dashes[0] = width * 3;
                    dashes[1] = width * 3;

                    // Butt caps do not extend dash ends, so the drawn dashes keep exactly the
                    // pattern lengths.
                    BasicStroke stroke = new BasicStroke(width,
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                        0.0f, dashes, 0.0f);

                    g2.setStroke(stroke);
                    g2.drawLine(x1, y1, x2, y2);
                    break;
                }

                case BORDER_STYLE_DOTTED:
                {
                    // Dots are as long as the width, with gaps one pixel longer. Width 2 gives 2
                    // px on and 3 px off.
                    float[] dashes = new float[2];
                    dashes[0] = width;
                    dashes[1] = width + 1;

                    BasicStroke stroke = new BasicStroke(width,
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                        0.0f, dashes, 0.0f);

                    g2.setStroke(stroke);
                    g2.drawLine(x1, y1, x2, y2);
                    break;
                }

                case BORDER_STYLE_DOUBLE:
                    // Double ignores the width beyond the > 0 check. Both lines use whatever
                    // stroke the graphics came in with.
                    g2.drawLine(x1, y1, x2, y2);
                    // The second line is moved 2 px toward the inside and pulled in 3 px at each
                    // end along horizontal edges, or 2 px at each end along vertical edges.
                    // Example: a top edge from (5,5) to (95,5) gets a second line from (8,7) to
                    // (92,7).
                    switch (side)
                    {
                        case BOTTOM:
                            y1 -= 2;
                            y2 -= 2;
                            x1 += 3;
                            x2 -= 3;
                            break;
                        case LEFT:
                            x1 += 3;
                            x2 += 3;
                            y1 += 2;
                            y2 -= 2;
                            break;
                        case RIGHT:
                            x1 -= 3;
                            x2 -= 3;
                            y1 += 2;
                            y2 -= 2;
                            break;
                        case TOP:
                            y1 += 2;
                            y2 += 2;
                            x1 += 3;
                            x2 -= 3;
                            break;
                    }
                    g2.drawLine(x1, y1, x2, y2);
                    break;

                case BORDER_STYLE_SOLID:
                {
                    // BasicStroke centres the stroke on the line, so about half the width falls
                    // outside the inner rectangle.
                    BasicStroke stroke = new BasicStroke(width);
                    g2.setStroke(stroke);
                    g2.drawLine(x1, y1, x2, y2);
                    break;
                }

                case BORDER_STYLE_GROOVE:
                    // Groove draws two lines with the incoming stroke: a darker outer line and a
                    // brighter line one pixel inward. That gives a carved look independent of the
                    // width.
                    switch (side)
                    {
                        case TOP:
                        {
                            graphics.setColor(color.darker());
                            graphics.drawLine(x1, y1, (x2 - 2), y1);

                            graphics.setColor(color.brighter());
                            graphics.drawLine(x1 + 1, y1 + 1, x2 - 3, y1 + 1);
                        }
                        break;

                        case LEFT:
                        {
                            graphics.setColor(color.darker());
                            graphics.drawLine(x1, y1, x1, (y2 - 2));

                            graphics.setColor(color.brighter());

                            graphics.drawLine(x1 + 1, (y2 - 3),
                                (x1 + 1), (y1 + 1));
                        }
                        break;

                        case RIGHT:
                            graphics.setColor(color.darker());

                            graphics.drawLine(x2 - 2, y1,
                                (x2 - 2), (y2 - 2));
                            graphics.setColor(color.brighter());

                            graphics.drawLine(x2 - 1, (y2 - 1),
                                (x2 - 1), y1);
                            break;

                        case BOTTOM:
                        {
                            graphics.setColor(color.darker());
                            // For the bottom edge y1 equals y2, so the darker line sits 2 px above
                            // the edge and the brighter one 1 px above it.
                            graphics.drawLine(x1, y1 - 2, x2 - 2, y2 - 2);

                            graphics.setColor(color.brighter());
                            graphics.drawLine(x1, y2 - 1, x2 - 1, y2 - 1);
                        }
                        break;
                    }

                    break;

                case BORDER_STYLE_INSET:
                {
                    Color oldColor = graphics.getColor();
                    // Zero for a horizontal edge (height) or a vertical edge (edgeWidth). That
                    // puts the right and bottom lines at offsets -1 and -2, inside the box.
                    int height = y2 - y1;
                    int edgeWidth = x2 - x1;
                    // Drawing is done relative to the edge start. The translate back after the
                    // switch must mirror this one, or every later drawing is shifted.
                    graphics.translate(x1, y1);

                    switch (side)
                    {
                        case TOP:
                        {
                            graphics.setColor(color.darker());
                            graphics.drawLine(1, 0, edgeWidth - 1, 0);
                            graphics.setColor(color.darker().darker());
                            graphics.drawLine(2, 1, edgeWidth - 2, 1);
                        }
                        break;

                        case LEFT:
                        {
                            graphics.setColor(color.darker());
                            graphics.drawLine(0, 0, 0, height - 1);
                            graphics.setColor(color.darker().darker());
                            graphics.drawLine(1, 1, 1, height - 2);
                        }
                        break;

                        case RIGHT:
                            // Inset shades the top and left darker and the bottom and right
                            // brighter, so the box looks sunken. Example: a right edge at x = 95
                            // draws at x = 94 (brighter twice) and x = 93 (brighter).
                            graphics.setColor(color.brighter().brighter());
                            graphics.drawLine(edgeWidth - 1, 1, edgeWidth - 1,
                                height - 2);
                            graphics.setColor(color.brighter());
                            graphics.drawLine(edgeWidth - 2, 2, edgeWidth - 2,
                                height - 3);
                            break;

                        case BOTTOM:
                        {
                            graphics.setColor(color.brighter().brighter());
                            graphics.drawLine(1, (height - 1), edgeWidth - 1,
                                (height - 1));
                            graphics.setColor(color.brighter());
                            graphics.drawLine(2, (height - 2), edgeWidth - 2,
                                (height - 2));
                        }
                        break;
                    }
                    graphics.translate(-x1, -y1);
                    graphics.setColor(oldColor);
                    break;
                }

                case BORDER_STYLE_OUTSET:
                {
                    // Outset uses the reverse shading of inset, brighter top and left and darker
                    // bottom and right, so the box looks raised. The top's two rows both use the
                    // doubly brighter color.
                    int height = y2 - y1;
                    int edgeWidth = x2 - x1;
                    Color oldColor = graphics.getColor();
                    graphics.translate(x1, y1);
                    
                    switch (side)
                    {
                        case BOTTOM:
                        {
                            graphics.setColor(color.darker().darker());
                            graphics.drawLine(0, (height - 1), edgeWidth - 1,
                                (height - 1));
                            graphics.setColor(color.darker());
                            graphics.drawLine(1, (height - 2), edgeWidth - 2,
                                (height - 2));
                        }
                        break;

                        case LEFT:
                        {
                            graphics.setColor(color.brighter().brighter());
                            graphics.drawLine(0, 0, 0, height - 2);
                            graphics.setColor(color.brighter());
                            graphics.drawLine(1, 1, 1, height - 3);
                        }
                        break;

                        case RIGHT:
                            graphics.setColor(color.darker().darker());
                            graphics.drawLine(edgeWidth - 1, 0, edgeWidth - 1,
                                height - 2);
                            graphics.setColor(color.darker());
                            graphics.drawLine(edgeWidth - 2, 1, edgeWidth - 2,
                                height - 3);
                            break;

                        case TOP:
                        {
                            graphics.setColor(color.brighter().brighter());
                            graphics.drawLine(1, 0, edgeWidth - 2, 0);
                            graphics.drawLine(2, 1, edgeWidth - 3, 1);
                        }
                        break;
                    }
                    graphics.translate(-x1, -y1);
                    graphics.setColor(oldColor);
                    break;
                }

                case BORDER_STYLE_RIDGE:
                {
                    // Ridge first draws an inset edge in place, then an outset edge shifted
                    // inward, giving two opposing bevels.
                    drawBorderSide(graphics, width, BORDER_STYLE_INSET, color, x1,
                        y1, x2, y2, side);
                    int styleToUse = BORDER_STYLE_OUTSET;
                    // Moves the second edge 4 px toward the inside and shortens it by 4 px at each
                    // end. Example: a left edge from (5,5) to (5,45) gets its outset pass from
                    // (9,9) to (9,41).
                    int pad = 4;
                    switch (side)
                    {
                        case BOTTOM:
                            y1 -= pad;
                            y2 -= pad;
                            x1 += pad;
                            x2 -= pad;
                            break;
                        case LEFT:
                            x1 += pad;
                            x2 += pad;
                            y1 += pad;
                            y2 -= pad;
                            break;
                        case RIGHT:
                            x1 -= pad;
                            x2 -= pad;
                            y1 += pad;
                            y2 -= pad;
                            break;
                        case TOP:
                            y1 += pad;
                            y2 += pad;
                            x1 += pad;
                            x2 -= pad;
                            break;
                    }
                    // The nested call uses OUTSET, not RIDGE, so the recursion is only one level
                    // deep.
                    drawBorderSide(graphics, width, styleToUse, color, x1, y1, x2,
                        y2, side);
                    break;
                }
            }
        }
        g2.setStroke(oldStroke);
    }

    /**
     * Resolution order: the side's style, then defaultStyle, then NONE, which draws nothing.
     */
    protected int getStyleOrDefault(int style)
    {
        if (style != -1)
            return style;

        if (defaultStyle != -1)
            return defaultStyle;

        return BORDER_STYLE_NONE;
    }

    /**
     * Falls back to 0 when neither the side nor the default width is set, and drawBorderSide skips
     * widths of 0.
     */
    protected int getWidthOrDefault(int width)
    {
        if (width != -1)
            return width;

        if (defaultWidth != -1)
            return defaultWidth;

        return 0;
    }

    /**
     * Unlike style and width, color always resolves to a drawable value, black when nothing is
     * set.
     */
    protected Color getColorOrDefault(Color color)
    {
        if (color != null)
            return color;

        if (defaultColor != null)
            return defaultColor;

        return Color.black;
    }

    /**
     * Exact, case-sensitive match on the value's text. An unknown keyword returns -1 ("not
     * specified").
     */
    protected int parseStyle(Object value)
    {
        // A null value means the attribute is absent and is reported as "not specified".
        if (value == null)
            return -1;

        // Newer Java versions keep a border style as a CSS value object, whose text is the keyword.
        value = value.toString();

        if (value.equals("dashed"))
            return BORDER_STYLE_DASHED;

        if (value.equals("dotted"))
            return BORDER_STYLE_DOTTED;

        if (value.equals("double"))
            return BORDER_STYLE_DOUBLE;

        if (value.equals("groove"))
            return BORDER_STYLE_GROOVE;

        if (value.equals("hidden"))
            return BORDER_STYLE_HIDDEN;

        if (value.equals("inset"))
            return BORDER_STYLE_INSET;

        // "none" maps to 0, not -1, so it counts as specified: it overrides an earlier style and
        // stops the fallback to the default.
        if (value.equals("none"))
            return BORDER_STYLE_NONE;

        if (value.equals("outset"))
            return BORDER_STYLE_OUTSET;

        if (value.equals("ridge"))
            return BORDER_STYLE_RIDGE;

        if (value.equals("solid"))
            return BORDER_STYLE_SOLID;

        return -1;
    }

    /**
     * Callers treat a null result as "no color given". parseBorderShorthand also relies on that to
     * ignore a token that is not a color.
     */
    public static Color parseColor(Object value)
    {
        return CssColorReader.getColor(value);
    }

    public static int parseWidth(Object value)
    {
        // An absent or empty value is reported as -1, "not specified", without calling the length
        // parser.
        if (value == null || value.equals("")) return -1;
        
        CssLength cssLength = CssLength.parse(value);
        // Fractional lengths are truncated by the cast, so a parsed 2.9 becomes width 2. An
        // unparseable value gives -1.
        return cssLength != null ? (int)cssLength.getValue() : -1;
    }

    /**
     * Prints the raw fields, so -1 and null mark unset values. The widths and colors actually
     * drawn after fallback are not shown.
     */
    public String toString()
    {
        StringBuffer buffy = new StringBuffer();
        buffy.append("BorderStyle: ");
        buffy.append(defaultStyle);
        buffy.append("  BorderWidth: ");
        buffy.append(defaultWidth);
        buffy.append(" BorderColor: ");
        buffy.append(defaultColor);

        buffy.append(" LeftStyle: ");
        buffy.append(leftStyle);
        buffy.append(" LeftWidth: ");
        buffy.append(leftWidth);
        buffy.append(" LeftColor: ");
        buffy.append(leftColor);

        buffy.append(" RightStyle: ");
        buffy.append(rightStyle);
        buffy.append(" RightWidth: ");
        buffy.append(rightWidth);
        buffy.append(" RightColor: ");
        buffy.append(rightColor);

        buffy.append(" TopStyle: ");
        buffy.append(topStyle);
        buffy.append(" TopWidth: ");
        buffy.append(topWidth);
        buffy.append(" TopColor: ");
        buffy.append(topColor);

        buffy.append(" BottomStyle: ");
        buffy.append(bottomStyle);
        buffy.append(" BottomWidth: ");
        buffy.append(bottomWidth);
        buffy.append(" BottomColor: ");
        buffy.append(bottomColor);

        return buffy.toString();
    }

    /**
     * Results go to the parsed* fields rather than being returned, because one shorthand can carry
     * any mix of style, width and color.
     */
    protected void parseBorderShorthand(String shorthand)
    {
        // Reset variables
        parsedStyle = -1;
        parsedWidth = -1;
        parsedColor = null;

        // A missing or empty shorthand leaves all three results unset, so the caller changes
        // nothing.
        if (shorthand == null || shorthand.equals("")) return;

        // Tokens are split on whitespace only, so a value containing spaces inside it, such as a
        // color function with spaces after its commas, is broken into pieces.
        StringTokenizer tokenizer = new  StringTokenizer(shorthand);
        while (tokenizer.hasMoreElements())
        {
            String token = tokenizer.nextToken();
            // Try style
            int style = parseStyle(token);
            // Each token is tried as a style, then a width, then a color. The first match claims
            // it, tokens matching nothing are ignored, and a later token of the same kind replaces
            // an earlier one. For example, in "solid dashed" the style ends up DASHED.
            if (style != -1)
                parsedStyle = style;
            else
            // Try width
            {
                int width = parseWidth(token);
                if (width != -1)
                    parsedWidth = width;
                else
                // Try color
                {
                    Color color = parseColor(token);
                    if (color != null)
                        parsedColor = color;
                }
            }
        }
    }
}
