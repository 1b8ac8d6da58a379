package com.lorvoria.editlive.java2.editor.views;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;

/**
 * A BlockView whose insets and borders are supplied by a BorderPainter.
 */
public class DecoratedBlockView extends BlockView
{
  private BorderPainter helper;

  /**
   * Creates a new <code>BlockView</code> object.
   *
   * @param elem an <code>Element</code> value
   * @param axis an <code>int</code> value
   */
  public DecoratedBlockView(final Element elem, final int axis)
  {
    super(elem, axis);
    helper = new BorderPainter(elem, this);
  }

  public DecoratedBlockView(final Element elem, final int axis, final BorderPainter helper)
  {
    super(elem, axis);
    this.helper = helper;
  }

  public void setPropertiesFromAttributes()
  {
    super.setPropertiesFromAttributes();
    helper.loadAttributes();

    Insets borderInsets = helper.getBorderInsets();
    // Called after the superclass so these border insets replace whatever insets it set; values
    // outside the short range are truncated by the casts.
    setInsets((short) borderInsets.top, (short)borderInsets.left, (short)borderInsets.bottom, (short)borderInsets.right);
    
  }

  /**
   * Paints the view. Painting involves asking each of the
   * child views to paint themselves at the location they
   * have been allocated by the layout, then painting the borders.
   *
   * @param g the graphics context to render to
   * @param allocation the allocated region to render into
   * @see View#paint
   */
  public void paint(final Graphics g, final Shape allocation)
  {
    super.paint(g, allocation);

    // Borders are painted after the children so they are drawn over the content.
    helper.paint(g, allocation);
  }

  /**
   * Gets the next visual position from the position given.
   */
  public int getNextVisualPositionFrom(int pos, Position.Bias bias,
                                       Shape a, int direction,
                                       Position.Bias[] biasRet)
          throws BadLocationException
  {
    return VisualNavigator.findNextVisualPosition(this,
                                                  pos,
                                                  bias,
                                                  a,
                                                  direction,
                                                  biasRet);
  }

  protected BorderPainter getHelper()
  {
    return helper;
  }

  protected void setHelper(final BorderPainter helper)
  {
    this.helper = helper;
  }

  public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias)
  {
    return super.viewToModel(fx, fy, a, bias);
  }

  protected View getViewAtPoint(int x, int y, Rectangle alloc)
  {
    int n = getViewCount();
    int axis = getAxis();
    int majorPos;
    int minorPos;
    int majorStart;
    int minorStart;
    int minorAxis;
    if (axis == View.Y_AXIS)
    {
      majorPos = y;
      minorPos = x;
      majorStart = alloc.y;
      minorStart = alloc.x;
      minorAxis = View.X_AXIS;
    }
    else
    {
      majorPos = x;
      minorPos = y;
      majorStart = alloc.x;
      minorStart = alloc.y;
      minorAxis = View.Y_AXIS;
    }
    // A point before the first child maps to the first child. This method assumes at least one
    // child view.
    if (majorPos < (majorStart + getOffset(axis, 0)))
    {
      childAllocation(0, alloc);
      return getView(0);
    }
    for (int i = 0; i < n; i++)
    {
      float topFloat = 0;
      View v = getView(i);

      // Floats at the top of a paragraph extend its hit area along the major axis
      if (axis == View.Y_AXIS && v instanceof RowParagraphView)
      {
        RowParagraphView p = (RowParagraphView) v;
        int offset = getOffset(minorAxis, i);
        int span = getSpan(minorAxis, i);

        float topLeftFloatHeight = 0;
        // Only a point within the left float's width of the child's minor-axis start picks up that
        // float's height. E.g. start 0, offset 10, float width 50: x below 60 qualifies.
        if (minorPos < (minorStart + offset + p.getLeftFloatWidth()))
        {
          topLeftFloatHeight = p.getLeftFloatHeight();
        }

        float topRightFloatHeight = 0;
        // Mirrors the left test, measured back from the child's minor-axis end.
        if (minorPos > (minorStart + offset + span - p.getRightFloatWidth()))
        {
          topRightFloatHeight = p.getRightFloatHeight();
        }

        topFloat = Math.max(topLeftFloatHeight, topRightFloatHeight);
      }

      // The hit area ends at offset plus span plus the taller qualifying float. E.g. offset 100,
      // span 20, float height 30: y up to 150 hits this child.
      if (majorPos < (majorStart + getOffset(axis, i) + getSpan(axis, i) + topFloat))
      {
        childAllocation(i, alloc);
        return getView(i);
      }
    }
    // The point lies past the last child; fall back to it.
    childAllocation(n - 1, alloc);
    return getView(n-1);
  }
}
