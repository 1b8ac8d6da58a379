package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.parser.CssLength;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.Method;
import java.text.Bidi;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SizeRequirements;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.FlowView;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ParagraphView;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paragraph view whose rows flow around floating children, with optional
 * bidi reordering of row content and a painter for the paragraph's border.
 */
public class RowParagraphView extends ParagraphView {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.views.EParagraphView");

  /**
   * The Element associated with this View.
   */
  private Element element;

  /** The controller and painter for this paragraph's border. */
  private BorderPainter borderPainter;

  /** The current justification, as last passed to setJustification. */
  protected int justification;

  /**
   * Reused on every paint to avoid allocating a rectangle per row.
   */
  private Rectangle tempRect = new Rectangle();

  /**
   * Per row and side (0 left, 1 right): the leading float width and the
   * trailing float height.
   */
  private int[][][] rowSpans = new int[5][2][2];


  /**
   * Uses the bidi flow strategy when the document's "i18n" property is set,
   * otherwise the default flow strategy.
   *
   * @param elem the element this view is responsible for.
   */
  public RowParagraphView(Element elem) {
    super(elem);
    this.element = elem;
    Object val = elem.getDocument().getProperty("i18n");
    // Only a Boolean.TRUE property selects bidi. BidiFlowStrategy checks the property again on
    // every row.
    if (val != null && val.equals(Boolean.TRUE)) {
      strategy = new BidiFlowStrategy();
    } else {
      strategy = new DefaultFlowStrategy();
    }
    borderPainter = new BorderPainter(elem, this);
  }

  /**
   * left justify always.
   *
   * @param axis a value of either X_AXIS or Y_AXIS
   */
  public float getAlignment(int axis) {
    if(axis == X_AXIS) {
      // The paragraph always aligns left within its parent. Line justification is applied per row
      // through RowView.getAlignment.
      return 0.0f;
    }
    return super.getAlignment(axis);
  }

  /**
   * Set the properties of this view from the attributes, including borders.
   */
  public void setPropertiesFromAttributes() {
    super.setPropertiesFromAttributes();
    // borderPainter is null until the constructor assigns it. Until then only the base properties
    // are set.
    if (borderPainter != null) {
      borderPainter.loadAttributes();
      // If the view represents an implied paragraph
      // and we have a style for 'p' defined then inset accordingly.
      HTMLDocument document = (HTMLDocument)element.getDocument();
      float top = 0;
      float left = 0;
      float bottom = 0;
      float right = 0;

      if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMPLIED) {
        if (element.getParentElement().getAttributes().
                                 getAttribute(StyleConstants.NameAttribute)
            == HTML.Tag.BODY) {
          String whiteSpace = (String)element.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
          if (whiteSpace != null && whiteSpace.equals("pre")) {
            // text surrounded by pre is handled elsewhere
          } else {
            Style pRule = document.getStyleSheet().getRule("p");
            if (pRule != null) {
              // The margin shorthand is applied first so that any per-side margin in the 'p' rule
              // overrides it.
              CssLength margin = CssLength.parse(pRule.getAttribute(CSS.Attribute.MARGIN));
              if (margin != null) {
                top = margin.getValue();
                left = margin.getValue();
                right = margin.getValue();
                bottom = margin.getValue();
              }
              CssLength margin_top = CssLength.parse(pRule.getAttribute(CSS.Attribute.MARGIN_TOP));
              if (margin_top != null) {
                top = margin_top.getValue();
              }
              CssLength margin_left = CssLength.parse(pRule.getAttribute(CSS.Attribute.MARGIN_LEFT));
              if (margin_left != null) {
                left = margin_left.getValue();
              }
              CssLength margin_bottom = CssLength.parse(pRule.getAttribute(CSS.Attribute.MARGIN_BOTTOM));
              if (margin_bottom != null) {
                bottom = margin_bottom.getValue();
              }
              CssLength margin_right = CssLength.parse(pRule.getAttribute(CSS.Attribute.MARGIN_RIGHT));
              if (margin_right != null) {
                right = margin_right.getValue();
              }
            }
          }
        }
        StyleSheet sheet = document.getStyleSheet();
        StyleSheet.BoxPainter painter = sheet.getBoxPainter(getAttributes());
          // Every implied paragraph gets these insets, which replace the base insets. Margins are
          // only added under BODY and otherwise stay 0. Each sum is cast to short.
          setInsets((short) (painter.getInset(TOP, this) + top),
                    (short) (painter.getInset(LEFT, this) + left),
                    (short) (painter.getInset(BOTTOM, this) + bottom),
                    (short) (painter.getInset(RIGHT, this) + right));
      }

    }

    // Table cells without their own alignment take the alignment of the row
    Object parentName = getElement().getParentElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
    if (parentName == HTML.Tag.TD || parentName == HTML.Tag.TH) {
      Integer alignment = (Integer) getAttributes().getAttribute(StyleConstants.Alignment);
      if (alignment == null) {
        Element elem = getElement();
        // This walks up to the enclosing TR. If there is none, elem ends as null and the
        // justification is left as it is.
        while (elem != null) {
          Object attrName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
          if (attrName == HTML.Tag.TR) {
            break;
          }
          elem = elem.getParentElement();
        }
        if (elem != null) {
          AttributeSet atts = elem.getAttributes();
          HTML.Attribute alignAttr = HTML.Attribute.ALIGN;
          boolean hasAlignAttr = atts.isDefined(alignAttr);
          if (hasAlignAttr) {
            String align = atts.getAttribute(alignAttr).toString();
            // Align values other than these four are ignored.
            if (align.equals("left")) {
              setJustification(StyleConstants.ALIGN_LEFT);
            } else if (align.equals("right")) {
              setJustification(StyleConstants.ALIGN_RIGHT);
            } else if (align.equals("center")) {
              setJustification(StyleConstants.ALIGN_CENTER);
            } else if (align.equals("justify")) {
              setJustification(StyleConstants.ALIGN_JUSTIFIED);
            }
          }
        }
      }
    }
  }

  /**
   * Paints the highlight, the text, and the box
   */
  public void paint(Graphics g, Shape a) {
    super.paint(g, a);
    // Allow children to render into floating spans.
    Rectangle rc = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
    Rectangle clip = g.getClipBounds();
    // Floats may hang below this paragraph's allocation. When the clip reaches below it, rows
    // holding a float are painted again so the overhanging part is drawn.
    if (((getLeftFloatHeight() > 0) || (getRightFloatHeight() > 0)) &&
        ((clip.y + clip.height) > (rc.y + rc.height))) {
      int n = getViewCount();
      int x = rc.x + getLeftInset();
      int y = rc.y + getTopInset();
      for (int i = 0; i < n; i++) {
        if (getTrailingSpan(i, 0) > 0 || getTrailingSpan(i, 1) > 0) {
          tempRect.x = x + getOffset(X_AXIS, i);
          tempRect.y = y + getOffset(Y_AXIS, i);
          tempRect.width = getSpan(X_AXIS, i);
          tempRect.height = getSpan(Y_AXIS, i);
          paintChild(g, tempRect, i);
        }
      }
    }
    // The border is painted last, over the content.
    borderPainter.paint(g, a);
  }

  /**
   * FlowView will call this method to create a row.
   *
   * @return a view representing a row in the container.
   */
  protected View createRow() {
    return new RowView(this, getElement());
  }

  /**
   * Fetches the available flow span for the given child view index.
   *
   * @param index The incoming index value.
   * @return the available layout span >= 0.
   */
  public int getFlowSpan(int index) {
    View child = getView(index);
    int adjust = 0;
    if (child instanceof RowView) {
      RowView row = (RowView) child;
      // Row insets include the first-line indent on the first row (see RowView.getLeftInset), so
      // the first row gets a narrower span.
      adjust = row.getLeftInset() + row.getRightInset();
    }
    return layoutSpan - adjust;
  }

  /**
   * Fetches the location along the flow axis that the flow span will
   * start at.
   * This is the minor axis location used for layout, taking into
   * consideration the insets supplied by the container.
   *
   * @param index The incoming index value.
   * @return the start position >= 0;
   */
  public int getFlowStart(int index) {
    View child = getView(index);
    short adjust = 0;
    if (child instanceof RowView) {
      RowView row = (RowView) child;
      adjust = row.getLeftInset();
    }
    return (int)getTabBase() + adjust;
  }

  public int getLeadingSpan(int row,  int side) {
    return ((rowSpans.length > row) ?
                rowSpans[row][side][0]
                : 0);
  }

  public int getTrailingSpan(int row,  int side) {
    return ((rowSpans.length > row) ?
                rowSpans[row][side][1]
                : 0);
  }

  public float getLeftFloatHeight() {
    // Both strategies implement RowFlowStrategy, and the constructor always installs one of them.
    RowLayoutState state = ((RowFlowStrategy)strategy).getState();
    return state.getLeftFloatHeight();
  }

  public float getRightFloatHeight() {
    RowLayoutState state = ((RowFlowStrategy)strategy).getState();
    return state.getRightFloatHeight();
  }

  public float getLeftFloatWidth() {
    RowLayoutState state = ((RowFlowStrategy)strategy).getState();
    return state.getLeftFloatWidth();
  }

  public float getRightFloatWidth() {
    RowLayoutState state = ((RowFlowStrategy)strategy).getState();
    return state.getRightFloatWidth();
  }

  /**
   * Sets the current justification.
   *
   * @param j One of ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, or
   * ALIGN_JUSTIFIED.
   */
  protected void setJustification(int j) {
    // The value is also kept here because RowView.getAlignment reads it from the paragraph.
    justification = j;
    super.setJustification(j);
  }

  /**
   * Passes the change on to the next sibling if the height
   * changes, too.
   */
  public void preferenceChanged(View child, boolean width, boolean height) {
    super.preferenceChanged(child, width, height);
    if (height) {
      View parent = getParent();
      if (parent != null) {
        int n = -1;
        for (int i = 0; i < parent.getViewCount(); i++) {
          if (parent.getView(i) == this) {
            n = i;
            break;
          }
        }
        if ((n >= 0) &&
            ((parent.getViewCount()) > n + 1)) {
          // The next paragraph's layout reads this one's leftover float width and height, so a
          // height change here must make it lay out again.
          parent.getView(n + 1).preferenceChanged(null, true, true);
        }
      }
    }
  }

  /**
   * Exposes the default implementation publicly.
   *
   * @param pos the position to convert
   * @param bias the bias for the position
   * @return the result of the default implementation
   */
  public boolean flipEastAndWestAtEnds(int pos, Position.Bias bias) {
    return super.flipEastAndWestAtEnds(pos, bias);
  }


  protected boolean isBefore(int x, int y, Rectangle alloc) {
    // A point beside a float on the first row counts as before the paragraph.
    if ((y < alloc.y + getTrailingSpan(0, 0)) &&
        (x - alloc.x < getLeadingSpan(0, 0))) {
      return true;
    } else if ((y < alloc.y + getTrailingSpan(0, 1)) &&
               (x - alloc.x > (alloc.width - getLeadingSpan(0, 1)))) {
      return true;
    } else {
      return super.isBefore(x, y, alloc);
    }

  }

  protected boolean isAfter(int x, int y, Rectangle alloc) {
    // Restrict the base class's check to only test after the height of
    // the tallest float.
    float floatHeight = Math.max(getLeftFloatHeight(), getRightFloatHeight());
    // Floats can reach below the allocation, so points above the bottom of the tallest float are
    // never treated as after.
    if (y < alloc.y + alloc.height + floatHeight) {
      return false;
    }
    return super.isAfter(x, y, alloc);
  }

  protected View getViewAtPoint(int x, int y, Rectangle alloc) {
    // A row's hit area is extended downwards by any float still beside
    // the point.
    if (y < alloc.y + getOffset(Y_AXIS, 0)) {
      childAllocation(0, alloc);
      return getView(0);
    }
    int n = getViewCount();
    int leftWidth = getLeadingSpan(0, 0);
    int rightWidth = getLeadingSpan(0, 1);
    int leftHeight = getTrailingSpan(0, 0);
    int rightHeight = getTrailingSpan(0, 1);
    for (int i = 0; i < n; i++) {
      // Leading widths for row i are stored at index i + 1 (see addFloat). A float's width is
      // dropped once the rows beneath it have used up its height.
      leftWidth += getLeadingSpan(i + 1, 0);
      rightWidth += getLeadingSpan(i + 1, 1);
      leftHeight = Math.max(leftHeight, getTrailingSpan(i, 0));
      rightHeight = Math.max(rightHeight, getTrailingSpan(i, 1));
      int leftInset = (x < (alloc.x + leftWidth)) ? leftHeight : 0;
      int rightInset = (x > (alloc.x + getOffset(X_AXIS, i) + alloc.width - rightWidth))
                            ? rightHeight : 0;
      int inset = Math.max(leftInset, rightInset);
      int rowHeight = getSpan(Y_AXIS, i);
      if (y < alloc.y + getOffset(Y_AXIS, i) + rowHeight + inset) {
        childAllocation(i, alloc);
        return getView(i);
      }
      if (leftHeight > 0) {
        leftHeight -= rowHeight;
        if (leftHeight <= 0) {
          leftHeight = 0;
          leftWidth = 0;
        }
      }
      if (rightHeight > 0) {
        rightHeight -= rowHeight;
        if (rightHeight <= 0) {
          rightHeight = 0;
          rightWidth = 0;
        }
      }
    }
    // This shouldn't happen, since the some child should cover
    // the range (or past it) on the major axis!
    childAllocation(n - 1, alloc);
    return getView(n - 1);
  }

  /**
   * Finds the next visual position using the shared navigation helper.
   *
   * @param position the position to start from
   * @param bias     the bias of the position
   * @param shape    the allocated region to render into
   * @param direction the direction to move in
   * @param biasRet  receives the bias of the returned position
   * @return the next visual position in the model
   * @exception BadLocationException  if the given position does not represent a
   *                                  valid location in the associated document
   */
  public int getNextVisualPositionFrom(int position, Position.Bias bias, Shape shape, int direction, Position.Bias[] biasRet) throws BadLocationException {
    return VisualNavigator.findNextVisualPosition(this, position, bias, shape, direction, biasRet);
  }

  /**
   * Finds the previous row paragraph view
   *
   * @param flowView The FlowView to find a previous view from.
   * @return The previous RowParagraphView if one exists else <code>null</code>.
   */
  protected static RowParagraphView findPreviousRow(FlowView flowView) {
    View parent = flowView.getParent();
    int cursor = -1;
    for (int i = 0; i < parent.getViewCount(); i++) {
      if (parent.getView(i) == flowView) {
        cursor = i;
        break;
      }
    }
    // Only the immediately preceding sibling is used. The result is null when this is the first
    // child or that sibling is not a RowParagraphView.
    if (cursor > 0) {
      View prevView = parent.getView(cursor - 1);
      if (prevView instanceof RowParagraphView) {
        return (RowParagraphView)prevView;
      }
    }
    return null;
  }

  protected float lineSpacing;

  protected void setLineSpacing(float lineSpacing) {
    this.lineSpacing = lineSpacing;
    super.setLineSpacing(lineSpacing);
  }

  /**
   * Lays out the children along the minor axis.  Each child is given
   * its maximum span if that is smaller than the target span, aligned as
   * specified by the child view; otherwise it fills the target span.
   * Rows beside a left float are offset by the float's width.
   */
  protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {

    int count = getViewCount();
    int lastDefined = 0;
    float leftHeight = 0;
    for (int i = 0; i < count; i++) {
      View v = getView(i);
      // This shifts each row right by the left float widths in force beside it. Once the left
      // float height is used up, the offset goes back to 0.
      lastDefined += getLeadingSpan(i, 0);
      leftHeight = Math.max(leftHeight, getTrailingSpan(i, 0));
      if (leftHeight <= 0) {
        lastDefined = 0;
      }

      int min = (int) v.getMinimumSpan(axis);
      int max = (int) v.getMaximumSpan(axis);
      if ((max < targetSpan)) {
        float align = v.getAlignment(axis);
        offsets[i] = lastDefined + (int) ((targetSpan - max) * align);
        spans[i] = max;
      } else {
        offsets[i] = lastDefined;
        spans[i] = Math.max(min, targetSpan);
      }
      if (leftHeight > 0) {
        leftHeight -= v.getPreferredSpan(ParagraphView.Y_AXIS);
        if (leftHeight <= 0) {
          lastDefined = 0;
        }
      }
    }
  }

  /**
   * Adds information about a floating span to the proper row.
   *
   * @param row    The row the floater belongs to.
   * @param width  The width of the floater.
   * @param height The height of the floater.
   * @param leftOf True if the floater is to the left side of the row, otherwise false
   */
  public void addFloat(int row, float width, float height, boolean leftOf) {
    if ((row + 1) >= rowSpans.length) {
      ensureRowCapacity(row + 2);
    }
    int side = (leftOf ? 0 : 1);
    // A float found while laying out row r narrows the rows after it, so its width is stored at
    // index r + 1, where layoutRowContent reads it for the next row. Its height stays on row r.
    // Row -1 puts a float carried from the previous paragraph into slot 0, which narrows the first
    // row.
    rowSpans[row + 1][side][0] += (int) width;
    if (row < 0) {
      row = 0;
    }
    // Only the tallest float per row and side is kept, rounded up. Widths add up because several
    // floats can sit side by side.
    rowSpans[row][side][1] = (int) Math.ceil(Math.max(height, rowSpans[row][side][1]));
  }

  /**
   * Clears the float information for this paragraph.
   */
  public void clearFloats() {
    for (int i = 0; i < rowSpans.length; i++) {
      rowSpans[i][0][0] = 0;
      rowSpans[i][0][1] = 0;
      rowSpans[i][1][0] = 0;
      rowSpans[i][1][1] = 0;
    }
  }

  /**
   * Ensure that the row spans have a certain capacity.
   */
  private void ensureRowCapacity(int count) {
    // The array at least doubles. For example, with 5 slots, addFloat on row 4 needs slot 5, so
    // the array grows to 10. The inner per-row arrays are copied by reference.
    int[][][] newSpans = new int[Math.max(count, rowSpans.length * 2)][2][2];
    System.arraycopy(rowSpans, 0, newSpans, 0, rowSpans.length);
    rowSpans = newSpans;
  }

  /**
   * Default implementation of the support needed to layout flowed
   * content.  This is implemented to place content into rows where
   * the rows are allowed to flow around floating views to the left and
   * right (maintained as a separate list).
   */
  public static class DefaultFlowStrategy extends FlowStrategy implements RowFlowStrategy {

    private RowLayoutState floatState = new RowLayoutState();

    public DefaultFlowStrategy() {

    }

    public RowLayoutState getState() {
      return floatState;
    }

    public void layout(FlowView fv) {
      floatState.layoutView(this, fv);
    }

    /**
     * This is a public route to the base layout, used by RowLayoutState.layoutView. createView and
     * adjustRow below likewise expose the protected base methods through RowFlowStrategy.
     */
    public void layoutDefault(FlowView fv) {
      super.layout(fv);
    }

    public View createView(FlowView fv, int startOffset, int spanLeft, int rowIndex) {
      return super.createView(fv, startOffset, spanLeft, rowIndex);
    }

    public void adjustRow(FlowView fv, int rowIndex, int desiredSpan, int x) {
      super.adjustRow(fv, rowIndex, desiredSpan, x);
    }

    protected int layoutRow(FlowView fv, int rowIndex, int pos) {
      // Every row goes through the shared float state, so float widths and heights carry from one
      // row to the next within a layout.
      return floatState.layoutRowContent(this, fv, rowIndex, pos);
    }
  }

  /**
   * Flow strategy that lays out rows around floating views like the
   * default one and additionally reorders each row's children visually
   * by bidi level when the document's "i18n" property is set.
   */
  public static class BidiFlowStrategy extends FlowStrategy implements RowFlowStrategy {

    private RowLayoutState floatState = new RowLayoutState();
    private static final Method reorderMethod;

    static {
      Method meth = null;
      // The reflective lookup runs only on Java 1.3 and older. On newer versions reorderMethod
      // stays null and java.text.Bidi is used instead.
      if (EditorCommandHandler.javaMinorVersion <= 3 && EditorCommandHandler.javaMajorVersion <= 1) {
        try {
          Class clazz = Class.forName("javax.swing.text.Bidi");
          meth = clazz.getDeclaredMethod("reorderVisually", new Class[]{new byte[0].getClass(), new Object[1].getClass()});
          meth.setAccessible(true);
        } catch (Exception e) {
          System.err.println("Failed to get Bidi text methods.");
          e.printStackTrace();
        }
      }
      reorderMethod = meth;
    }

    public BidiFlowStrategy() {
    }

    public RowLayoutState getState() {
      return floatState;
    }

    public void layoutDefault(FlowView fv) {
      super.layout(fv);
    }

    public View createView(FlowView fv, int startOffset, int spanLeft, int rowIndex) {
      return super.createView(fv, startOffset, spanLeft, rowIndex);
    }

    public void adjustRow(FlowView fv, int rowIndex, int desiredSpan, int x) {
      super.adjustRow(fv, rowIndex, desiredSpan, x);
    }

    /**
     * Lays out the rows, tracking the floats beside them.
     */
    public void layout(FlowView fv) {
      floatState.layoutView(this, fv);
    }

    protected int layoutRow(FlowView fv, int rowIndex, int pos) {
      int endOffset = floatState.layoutRowContent(this, fv, rowIndex, pos);
      View row = fv.getView(rowIndex);
      // Reorder the row's children visually by their bidi level.
      Object i18n = fv.getDocument().getProperty("i18n");
      if (i18n != null && i18n.equals(Boolean.TRUE)) {
        int n = row.getViewCount();
        if (n > 1) {
          Element bidiRoot = ((AbstractDocument)fv.getDocument()).getBidiRootElement();
          byte[] levels = new byte[n];
          View[] reorder = new View[n];
          for (int i = 0; i < n; i++) {
            View view = row.getView(i);
            int bidiIndex = bidiRoot.getElementIndex(view.getStartOffset());
            // Each child takes the bidi level of the bidi-root run that holds its start offset.
            levels[i] = (byte)StyleConstants.getBidiLevel(bidiRoot.getElement(bidiIndex).getAttributes());
            reorder[i] = view;
          }
          // This test is the exact complement of the one in the static block, so the reflective
          // path is used only where the lookup was tried. If the lookup failed, invoke throws, the
          // error is printed, and the row keeps its logical order.
          if (EditorCommandHandler.javaMajorVersion > 1 || EditorCommandHandler.javaMinorVersion >= 4) {
            Bidi.reorderVisually(levels, 0,
                reorder, 0, n);
          } else {
            try {
              reorderMethod.invoke(null,
                  new Object[]{levels, reorder});
            } catch (Exception e) {
              System.err.println("Failed to support Bidi text.");
              e.printStackTrace();
            }
          }
          // This swaps the children into visual order. Rows with one child are left alone.
          row.replace(0, n, reorder);
        }
      }
      return endOffset;
    }
  }


  public static class RowLayoutState {

    private int leftFloatWidth = 0;

    private int rightFloatWidth = 0;

    private float leftFloatHeight = 0;

    private float rightFloatHeight = 0;

    /**
     * This code is used to perform the layout of all the spans that
     * occur on the same row.
     */
    protected int layoutRowContent(RowFlowStrategy strategy, FlowView fView,
                                   int rowIndex, int pos) {
      View r = fView.getView(rowIndex);
      // The base layout of newer Java versions reuses the rows of the last layout, so the row is
      // emptied before it is filled.
      r.removeAll();
      if (fView instanceof RowParagraphView) {
        RowParagraphView rView = (RowParagraphView)fView;
        leftFloatWidth += rView.getLeadingSpan(rowIndex, 0);
        rightFloatWidth += rView.getLeadingSpan(rowIndex, 1);
        leftFloatHeight = Math.max(rView.getTrailingSpan(rowIndex, 0),
            leftFloatHeight);
        rightFloatHeight = Math.max(rView.getTrailingSpan(rowIndex, 1),
            rightFloatHeight);
        if (leftFloatHeight <= 0) {
          leftFloatWidth = 0;
        }
        if (rightFloatHeight <= 0) {
          rightFloatWidth = 0;
        }
      }
      // Rows start after the left floats in force and lose the width of the floats on both sides.
      int x = fView.getFlowStart(rowIndex) + leftFloatWidth;
      int availableSpan = fView.getFlowSpan(rowIndex) -
          leftFloatWidth - rightFloatWidth;
      int endOffset = fView.getEndOffset();
      int lforig = x;
      int aforig = availableSpan;
      // Next collect up the floats
      List floats = new LinkedList();
      int axis = fView.getFlowAxis();
      boolean end = false;
      while (pos < endOffset && availableSpan > 0) {
        View v = strategy.createView(fView, pos, availableSpan, rowIndex);
        if (v == null) {
          break;
        }
        int spanUsed = (int) v.getPreferredSpan(axis);
        if (v instanceof Stretchable && fView instanceof RowParagraphView) {
          // Add to appropriate layout list; floats are not broken
          RowParagraphView rView = (RowParagraphView)fView;
          Stretchable sv = (Stretchable)v;
          if (sv.canStretch()) {
            float height = v.getPreferredSpan(View.Y_AXIS);
            rView.addFloat(rowIndex, spanUsed, height, sv.canShrink());
            if (sv.canShrink()) {
              // A left float goes to the front of the row and pushes x along. A right float is
              // held back and appended after the text, so RowView.layoutMajorAxis can pack it
              // against the row's end.
              r.insert(0, v);
              x += spanUsed;
              leftFloatHeight = Math.max(leftFloatHeight, height);
            } else {
              floats.add(v);
              // aforig leaves out right floats, so if the row overflows, adjustRow is given only
              // the span the text may use.
              aforig -= spanUsed;
              rightFloatHeight = Math.max(rightFloatHeight, height);
            }
            availableSpan -= spanUsed;
            pos = v.getEndOffset();
            continue;
          }
        }
        int weight = v.getBreakWeight(axis, pos, availableSpan);
        if (weight >= ForcedBreakWeight) {
          // A forced break ends the row
          if (r.getViewCount() > 0) {
            v = v.breakView(axis, pos, x, availableSpan);
            if (v != null) {
              spanUsed = (int) v.getPreferredSpan(axis);
            } else {
              spanUsed = 0;
            }
          }
          end = true;
        }
        availableSpan -= spanUsed;
        x += spanUsed;
        if (v != null) {
          r.append(v);
          pos = v.getEndOffset();
        }
        if (end) {
          break;
        }
      }
      if (availableSpan < 0) {
        strategy.adjustRow(fView, rowIndex, aforig, lforig);
      } else if (r.getViewCount() == 0 && floats.size() == 0) {
        // A row with neither content nor floats gets one view with an unbounded span, so it is
        // never left empty.
        r.append(strategy.createView(fView, pos, Integer.MAX_VALUE, rowIndex));
      }
      for (Iterator i = floats.iterator(); i.hasNext();) {
        r.append((View)i.next());
      }
      float height = r.getPreferredSpan(View.Y_AXIS);
      // Float heights are used up row by row. For example, a left float 100 wide and 40 tall
      // placed on row 0, with rows 15 tall, leaves 25 after row 0 and 10 after row 1, so rows 1
      // and 2 are narrowed by 100. After row 2 the height is -5, the width resets, and row 3 gets
      // the full span.
      if (leftFloatHeight > 0) {
        leftFloatHeight = leftFloatHeight - height;
        // toss floats
        if (leftFloatHeight <= 0) {
          leftFloatWidth = 0;
        }
      }
      if (rightFloatHeight > 0) {
        rightFloatHeight = rightFloatHeight - height;
        // toss floats
        if (rightFloatHeight <= 0) {
          rightFloatWidth = 0;
        }
      }
      // The row's end offset is the largest child end offset, not the last child's, because floats
      // and bidi reordering take children out of offset order.
      return r.getEndOffset();
    }

    public void layoutView(RowFlowStrategy strategy, FlowView view) {

      if (view instanceof RowParagraphView) {
        ((RowParagraphView)view).clearFloats();
        // Each paragraph has its own strategy and state, so the float width and height left over
        // from the previous sibling are carried in as row -1 floats. clearFloats must run first,
        // or the carried values would be wiped.
        RowParagraphView prevRow = RowParagraphView.findPreviousRow(view);
        if (prevRow != null) {
          ((RowParagraphView)view).addFloat(-1, prevRow.getLeftFloatWidth(), prevRow.getLeftFloatHeight(), true);
          ((RowParagraphView)view).addFloat(-1, prevRow.getRightFloatWidth(), prevRow.getRightFloatHeight(), false);
        }
      }
      // The row-to-row float state starts from zero on each layout. The carried-in floats come
      // back through rowSpans slot 0.
      leftFloatWidth = 0;
      leftFloatHeight = 0;
      rightFloatWidth = 0;
      rightFloatHeight = 0;
      // This goes through the base flow layout, which calls back layoutRow for each row. Calling
      // layout here instead would re-enter layoutView.
      strategy.layoutDefault(view);
      if (view instanceof RowParagraphView) {
        RowParagraphView rView = (RowParagraphView)view;
        // Floats added on the last row are stored at index viewCount, which no row reads. They are
        // folded into the remaining width that the next paragraph picks up through
        // findPreviousRow.
        leftFloatWidth += rView.getLeadingSpan(rView.getViewCount(), 0);
        rightFloatWidth += rView.getLeadingSpan(rView.getViewCount(), 1);
      }
      // A width is kept only while its float still has height left, so the next paragraph never
      // inherits a width with nothing beside it.
      if (leftFloatHeight <= 0) {
        leftFloatWidth = 0;
      }
      if (rightFloatHeight <= 0) {
        rightFloatWidth = 0;
      }
    }

    public int getLeftFloatWidth() {
      return leftFloatWidth;
    }

    public int getRightFloatWidth() {
      return rightFloatWidth;
    }

    public float getLeftFloatHeight() {
      return leftFloatHeight;
    }

    public float getRightFloatHeight() {
      return rightFloatHeight;
    }
  }


  /**
   * The flow strategy interface for layout of the views.
   */
  protected interface RowFlowStrategy {

    public View createView(FlowView fv, int startOffset, int spanLeft, int rowIndex);

    public void adjustRow(FlowView fv, int rowIndex, int desiredSpan, int x);

    public void layoutDefault(FlowView view);

    public RowLayoutState getState();
  }


  /**
   * BoxView that hosts a logical line of content (i.e. a flow row).
   * Stretchable children are laid out as floats.
   */
  protected static class RowView extends BoxView {

    private final RowParagraphView paragraph;

    /**
     * Constructs a row for the given element
     * with X_AXIS as the major axis.
     *
     * @param paragraph The paragraph this row belongs to.
     * @param elem The element this view is responsible for.
     */
    public RowView(RowParagraphView paragraph, Element elem) {
      super(elem, X_AXIS);
      this.paragraph = paragraph;
    }

    protected void loadChildren(ViewFactory f) {
      // Rows are populated by the flow strategy.
    }

    /**
     * Finds the next visual position using the shared navigation helper.
     *
     * @param pos the position to start from
     * @param b   the bias of the position
     * @param a   the allocated region to render into
     * @param direction the direction to move in
     * @param biasRet receives the bias of the returned position
     * @return the location within the model
     * @exception BadLocationException if the given position does not
     *   represent a valid location in the associated document
     */
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
      return VisualNavigator.findNextVisualPosition(this, pos, b, a, direction, biasRet);
    }


    public AttributeSet getAttributes() {
      View p = getParent();
      // A row has no attributes of its own. A detached row returns null.
      return (p != null) ? p.getAttributes() : null;
    }

    public float getAlignment(int axis) {
      if (axis == View.X_AXIS) {
        switch (paragraph.justification) {
          case StyleConstants.ALIGN_LEFT:
            return 0;
          case StyleConstants.ALIGN_RIGHT:
            return 1.0f;
          case StyleConstants.ALIGN_CENTER:
            return 0.5f;
          case StyleConstants.ALIGN_JUSTIFIED:
            // no view support for justified lines in BoxView
            return 0;
        }
      }
      return super.getAlignment(axis);
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
      View child = getViewAtPosition(pos, a.getBounds());
      if ((child != null) && (!child.getElement().isLeaf())) {
        return super.modelToView(pos, a, b);
      } else {
        Rectangle r = a.getBounds();
        int height = r.height;
        int y = r.y;
        r = super.modelToView(pos, a, b).getBounds();
        // For leaf children the caret rectangle takes the row's full height and top, not the
        // child's.
        r.height = height;
        r.y = y;
        return r;
      }
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
      // A row holding only a horizontal rule maps any point to the row's start, with forward bias.
      if ((getViewCount() == 1) && (getView(0) instanceof HRuleView)) {
        bias[0] = Position.Bias.Forward;
        return getStartOffset();
      }

      return super.viewToModel(x, y, a, bias);
    }

    public int getStartOffset(){
      // Children are not in offset order (left floats go first, bidi reorders them), so the start
      // is the minimum over all children. An empty row gives Integer.MAX_VALUE.
      int offs = Integer.MAX_VALUE;
      int n = getViewCount();
      for (int i = 0; i < n; i++){
        offs = Math.min(offs, getView(i).getStartOffset());
      }
      return offs;
    }


    public int getEndOffset() {
      // This is the maximum child end offset, for the same reason. An empty row gives 0.
      int offs = 0;
      int n = getViewCount();
      for (int i = 0; i < n; i++){
        offs = Math.max(offs, getView(i).getEndOffset());
      }
      return offs;
    }


    /**
     * Lays out the children along the minor axis; floats get their
     * preferred span at offset 0.
     *
     *@param targetSpan The target span.
     *@param axis The axis being laid out.
     *@param offsets Receives the offsets of the children.
     *@param spans Receives the spans of the children.
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
      // calculate position requirements as a box
      int alignOffset = (int) (targetSpan * getAlignment(axis));
      int alignSpan   = targetSpan - alignOffset;
      int n = getViewCount();
      for (int i = 0; i < n; i++) {
        View v = getView(i);
        if (v instanceof Stretchable &&
            ((Stretchable)v).canStretch()) {
          // Floats hang from the top of the row at their preferred height, whatever the row's
          // alignment.
          offsets[i] = 0;
          spans[i] = (int)v.getPreferredSpan(axis);
          continue;
        }
        float align = v.getAlignment(axis);
        int span;
        if (v.getResizeWeight(axis) > 0) {
          int min = (int) v.getMinimumSpan(axis);
          int max = (int) v.getMaximumSpan(axis);
          if (align == 0) {
            span = Math.max(Math.min(max, alignSpan), min);
          } else if (align == 1) {
            span = Math.max(Math.min(max, alignOffset), min);
          } else {
            span = Math.max(Math.min(max,
                        (int)Math.min(alignOffset / align,
                                      alignSpan / (1 - align))), min);
          }
        } else {
          span = (int) v.getPreferredSpan(axis);
        }
        offsets[i] = alignOffset - (int) (span * align);
        spans[i] = span;
      }
    }


    /**
     * Calculates the size requirements of the RowView as a box.
     *
     * @param axis The axis being calculated.
     * @param r The size request to check.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
      // Calculate total requirements as a box
      SizeRequirements totalBefore = new SizeRequirements();
      SizeRequirements totalAfter = new SizeRequirements();
      if (r == null) {
        r = new SizeRequirements();
      }
      r.alignment = 0f;
      int n = getViewCount();
      for (int i = 0; i < n; i++) {
        View v = getView(i);
        // Floats are left out, so a row's height covers only its text. A float taller than the row
        // hangs below it, which is why the paragraph tracks trailing heights.
        if (v instanceof Stretchable &&
            ((Stretchable)v).canStretch()) {
          continue;
        }
        float align = v.getAlignment(axis);
        int span = (int) v.getPreferredSpan(axis);
        int before = (int) (align * span);
        int after = span - before;
        totalBefore.preferred = Math.max(before, totalBefore.preferred);
        totalAfter.preferred = Math.max(after, totalAfter.preferred);
        if (v.getResizeWeight(axis) > 0) {
          span = (int) v.getMinimumSpan(axis);
          before = (int) (align * span);
          after = span - before;
          totalBefore.minimum = Math.max(before, totalBefore.minimum);
          totalAfter.minimum = Math.max(after, totalAfter.minimum);
          span = (int) v.getMaximumSpan(axis);
          before = (int) (align * span);
          after = span - before;
          totalBefore.maximum = Math.max(before, totalBefore.maximum);
          totalAfter.maximum = Math.max(after, totalAfter.maximum);
        } else {
          totalBefore.minimum = Math.max(before, totalBefore.minimum);
          totalAfter.minimum = Math.max(after, totalAfter.minimum);
          totalBefore.maximum = Math.max(before, totalBefore.maximum);
          totalAfter.maximum = Math.max(after, totalAfter.maximum);
        }
      }

      // calculate the alignment for the entire span
      r.preferred = (int) Math.min((long) totalBefore.preferred + totalAfter.preferred, Integer.MAX_VALUE);
      if (r.preferred > 0) {
        r.alignment = (float)totalBefore.preferred / r.preferred;
      }
      if (r.alignment == 0) {
        r.minimum = totalAfter.minimum;
        r.maximum = totalAfter.maximum;
      } else if (r.alignment == 1) {
        r.minimum = totalBefore.minimum;
        r.maximum = totalBefore.maximum;
      } else {
        r.minimum = Math.max((int)(totalBefore.minimum / r.alignment),
                             (int)(totalAfter.minimum / (1 - r.alignment)));
        r.maximum = Math.min((int)(totalBefore.maximum / r.alignment),
                             (int)(totalAfter.maximum / (1 - r.alignment)));
      }
      return r;
    }

    /**
     * Gets the child view index covering the given position in the model.
     *
     * @param pos   the position >= 0;
     * @return index of the view >= 0; -1 if no child covers the position
     */
    protected int getViewIndexAtPosition(int pos) {
      if ((pos >= getStartOffset()) && (pos < getEndOffset())) {
        int n = getViewCount();
        // The children are not sorted by offset, so every child is tested. When children overlap,
        // the last one wins.
        for (int i = (n-1); i >= 0; i--) {
          View v = getView(i);
          if (pos >= v.getStartOffset() && pos < v.getEndOffset()) {
            return i;
          }
        }
      }
      return -1;
    }

    /**
     * Fetches the current left inset to use for layout.
     * The first row adds the paragraph's first line indent.
     *
     * @return the inset >= 0.
     */
    protected short getLeftInset() {
      int adjust = 0;
      View parent;
      if (((parent = getParent()) != null) && (this == parent.getView(0))) {
        // Only the paragraph's first row is indented by firstLineIndent.
        adjust = paragraph.firstLineIndent;
      }
      return (short) (super.getLeftInset() + adjust);
    }

    /**
     * Fetches the current right inset to use for layout.
     *
     * @return the inset >= 0.
     */
    protected short getRightInset() {
      return super.getRightInset();
    }

    /**
     * Fetches the bottom inset.
     *
     * @return the inset >= 0.
     */
    protected short getBottomInset() {
      return super.getBottomInset();
    }

    /**
     * Layout the major axis of the box, then place trailing right floats
     * against the end of the row.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
      super.layoutMajorAxis(targetSpan, axis, offsets, spans);
      int availSpan = targetSpan;
      // This walks back from the last child while the children are right floats, packing each one
      // against the end. For example, with targetSpan 300 and trailing floats 50 and 40, the last
      // goes at 260 and the one before it at 210. Child 0 is never moved.
      for (int i = getViewCount() - 1; i > 0; i--) {
        View v = getView(i);
        if (!(v instanceof Stretchable)) {
          break;
        }
        Stretchable sv = (Stretchable)v;
        if (sv.canStretch() && !sv.canShrink()) {
          availSpan -= spans[i];
          offsets[i] = availSpan;
        } else {
          break;
        }
      }
    }

    /**
     * Determines the requirements for the major axis of the box.
     * If the last child is a right float, the maximum is unbounded.
     *
     * @param axis The axis being calculated.
     * @param r The size request to check.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
      SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
      if ((getViewCount() > 0) &&
          (getView(getViewCount() - 1) instanceof Stretchable)) {
        Stretchable sv = (Stretchable)getView(getViewCount() - 1);
        if (sv.canStretch() && !sv.canShrink()) {
          // Handle floating stretchables
          req.maximum = Integer.MAX_VALUE;
        }
      }
      return req;
    }

  }

}
