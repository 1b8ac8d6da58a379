package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.java2.editor.xml.ui.caret.ColorLayerPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A view that displays a component inside a wrapper that follows
 * the size allocated to the view.
 */
public class ResizableComponentView extends View
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.views.ResizableComponentView");

  private Component component;

  /**
   * The wrapper is the holder added to the text container, and component sits inside it. Both stay
   * null until updateComponent runs with a container present.
   */
  private Component wrapper;

  /**
   * Records whether the background shows the highlight, so the background is changed only on a
   * transition.
   */
  private boolean highlighted = false;
  
  public ResizableComponentView(Element elem)
  {
    super(elem);
  }

  /**
   * The view is highlighted when a ColorLayerPainter highlight covers the element's whole range.
   * The colour comes from isCellMode, or from the selection colour when that returns null. While
   * already highlighted, a new colour is not applied.
   */
  public void updateHighlight()
  {
    boolean shouldHighlight = false;
    if (getContainer() != null)
    {
      Highlighter h = ((JTextComponent)getContainer()).getHighlighter();
      if (h != null)
      {
        Highlighter.Highlight[] highlights = h.getHighlights();
        for (int i = 0; i < highlights.length; i++)
        {
          Highlighter.Highlight highlight = highlights[i];
          if (highlight.getPainter() instanceof ColorLayerPainter &&
              highlight.getStartOffset() <= getStartOffset() && highlight.getEndOffset() >= getEndOffset())
          {
            shouldHighlight = true;
            Color c = ((ColorLayerPainter)highlight.getPainter()).isCellMode();
            if (c == null)
            {
              c = ((JTextComponent)getContainer()).getSelectionColor();
            }
            if (!highlighted)
            {
              getComponent().setBackground(c);
              getComponent().repaint();
              highlighted = true;
            }
            break;
          }
        }
      }
    }
    // When the highlight goes away, the stylesheet colours are restored.
    if (!shouldHighlight && highlighted)
    {
      highlighted = false;
      applyDocumentStyle(getComponent());
    }
  }
  
  protected void applyDocumentStyle(Component c)
  {
    if (c == null) return;
    // The stylesheet background replaces any highlight, so the next paint can apply it again.
    highlighted = false;
    // The document must be an HTMLDocument. Font and colours come from the stylesheet's attributes
    // for this view.
    HTMLDocument document = (HTMLDocument)getDocument();
    AttributeSet as = document.getStyleSheet().getViewAttributes(this);
    c.setFont(document.getFont(as));
    c.setForeground(document.getForeground(as));
    c.setBackground(document.getBackground(as));
  }

  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.changedUpdate(e, a, f);
    // Every document update restyles the component from the stylesheet.
    applyDocumentStyle(getComponent());
  }

  public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.insertUpdate(e, a, f);
    applyDocumentStyle(getComponent());
  }

  public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.removeUpdate(e, a, f);
    applyDocumentStyle(getComponent());
  }

  /**
   * Create the java.awt.Component that will be displayed by
   * this view.  By default, this just calls
   * <code>StyleConstants.getComponent</code>.
   *
   * @return the <code>java.awt.Component</code> to be displayed.
   */
  protected Component createComponent()
  {
    AttributeSet attr = getElement().getAttributes();
    return StyleConstants.getComponent(attr);
  }

  /**
   * Returns the java.awt.Component for this view, or null if it
   * has not been created yet.
   * 
   * @return the component being displayed
   */
  public final Component getComponent()
  {
    return component;
  }

  /**
   * Updates the highlight and moves the wrapper component to the
   * allocated region.
   *
   * @param g the graphics context
   * @param a the allocated region for which this view should be rendered
   */
  public void paint(Graphics g, Shape a)
  {
    // Painting is what positions the wrapper, because setSize is ignored. The component moves only
    // when the view is painted.
    if (wrapper != null)
    {
      updateHighlight();
      Rectangle alloc = (a instanceof Rectangle) ?
                        (Rectangle)a : a.getBounds();
      wrapper.setBounds(alloc.x, alloc.y, alloc.width, alloc.height);
    }
  }

  /**
   * Determine the preferred span for this view along an
   * axis, taken from the wrapper component.
   *
   * @param axis may be either View.X_AXIS or View.Y_AXIS
   * @return   the span the component/view would like to be
   */
  public float getPreferredSpan(int axis)
  {
    // Spans come from the wrapper, so they are 0 until updateComponent has created it.
    switch (axis)
    {
      case X_AXIS:
      case Y_AXIS:
        // The wrapper is made later when the view is set up off the event thread.
        if (wrapper == null) return 0;
        Dimension size = wrapper.getPreferredSize();
        return axis == X_AXIS ? (float)size.width : (float)size.height;

      default:
        throw new IllegalArgumentException("Invalid axis: " + axis);
    }
  }

  /**
   * Determine the minimum span for this view along an
   * axis, taken from the wrapper component.
   *
   * @param axis may be either View.X_AXIS or View.Y_AXIS
   * @return   the minimum span the view can be rendered into
   */
  public float getMinimumSpan(int axis)
  {
    switch (axis)
    {
      case X_AXIS:
      case Y_AXIS:
        if (wrapper == null) return 0;
        Dimension size = wrapper.getMinimumSize();
        return axis == X_AXIS ? (float)size.width : (float)size.height;

      default:
        throw new IllegalArgumentException("Invalid axis: " + axis);
    }
  }

  /**
   * Determine the maximum span for this view along an
   * axis, taken from the wrapper component.
   *
   * @param axis may be either View.X_AXIS or View.Y_AXIS
   * @return   the largest span the view can be rendered into
   */
  public float getMaximumSpan(int axis)
  {
    switch (axis)
    {
      case X_AXIS:
      case Y_AXIS:
        if (wrapper == null) return 0;
        Dimension size = wrapper.getMaximumSize();

        return axis == X_AXIS ? (float)size.width : (float)size.height;

      default:
        throw new IllegalArgumentException("Invalid axis: " + axis);
    }
  }

  /**
   * Determines the desired alignment for this view along an
   * axis, taken from the wrapper component when it exists.
   *
   * @param axis may be either X_AXIS or Y_AXIS
   * @return the desired alignment, between 0.0 and 1.0
   */
  public float getAlignment(int axis)
  {
    if (wrapper != null)
    {
      switch (axis)
      {
        case X_AXIS:
          return wrapper.getAlignmentX();
        case Y_AXIS:
          return wrapper.getAlignmentY();
      }
    }
    return super.getAlignment(axis);
  }

  /**
   * Ignored; the wrapper is sized when the view is painted.
   *
   * @param width the width >= 0
   * @param height the height >= 0
   */
  public void setSize(float width, float height)
  {
  }

  /**
   * Sets the parent of the view and creates, adds or removes the
   * component accordingly, on the event dispatch thread.
   *
   * @param parent  the parent view
   */
  public void setParent(View parent)
  {
    super.setParent(parent);
    // The component is added on the event dispatch thread. From any other thread the work is
    // deferred and done under the document read lock, so the elements cannot change meanwhile.
    if (SwingUtilities.isEventDispatchThread()) {
      updateComponent();
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          Document doc = getDocument();
          try
          {
            if(doc instanceof AbstractDocument)
            {
              ((AbstractDocument)doc).readLock();
            }
            updateComponent();
            Container c = getContainer();
            // The view may have lost its container before the deferred task runs. Otherwise layout
            // is refreshed, because the spans now come from the new wrapper.
            if (c != null) {
              preferenceChanged(null, true, true);
              c.repaint();
            }
          } finally {
            // The unlock is in finally so that an exception cannot leave the read lock held.
            if(doc instanceof AbstractDocument)
            {
              ((AbstractDocument)doc).readUnlock();
            }
          }
        }
      });
    }
  }

  void updateComponent()
  {
    // A null parent means the view was removed. The wrapper leaves the container but is kept, so a
    // later setParent adds it again.
    if (getParent() == null)
    {
      // dispose
      if (wrapper != null)
      {
        Container c = wrapper.getParent();
        if (c != null)
        {
          c.remove(wrapper);
        }
      }
    }

    else
    {
      Container c = getContainer();
      if (c != null)
      {
        // The component is created once per view. Later calls only re-add the wrapper.
        if (wrapper == null)
        {
          Component comp = createComponent();
          applyDocumentStyle(comp);
          if (comp != null)
          {
            component = comp;
            wrapper = new ResizableComponentHolder(this, comp);
          }
        }

        if (wrapper != null && wrapper.getParent() == null)
        {
          // The view itself is passed as the layout constraint.
          c.add(wrapper, this);
        }
      }
    }
  }

  /**
   * Provides a mapping from the document model coordinate space
   * to the coordinate space of the view mapped to it.
   *
   * @param pos the position to convert
   * @param a the allocated region to render into
   * @return the bounding box of the given position is returned
   * @exception BadLocationException  if the given position does
   *   not represent a valid location in the associated document
   * @see View#modelToView
   */
  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
  {
    // The start maps to the left edge and the end to the right edge, as a zero-width rectangle.
    // For example, with x=10 and width=30, the start gives x=10 and the end gives x=40.
    int p0 = getStartOffset();
    int p1 = getEndOffset();
    if ((pos >= p0) && (pos <= p1))
    {
      Rectangle r = a.getBounds();
      if (pos == p1)
      {
        r.x += r.width;
      }
      r.width = 0;
      return r;
    }
    throw new BadLocationException(pos + " not in range " + p0 + "," + p1, pos);
  }

  /**
   * Provides a mapping from the view coordinate space to the logical
   * coordinate space of the model.
   *
   * @param x the X coordinate
   * @param y the Y coordinate
   * @param a the allocated region to render into
   * @return the location within the model that best represents the
   *  given point in the view
   * @see View#viewToModel
   */
  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
  {
    Rectangle alloc = (Rectangle) a;
    // The split is at the midpoint. For example, with x=10 and width=30, x<25 maps to the start.
    if (x < alloc.x + alloc.width / 2)
    {
      bias[0] = Position.Bias.Forward;
      return getStartOffset();
    }

    else
    {
      bias[0] = Position.Bias.Backward;
      return getEndOffset();
    }
  }

  /**
   * GridLayout(1,1) stretches the single child to fill the holder, so the component follows the
   * view's allocation.
   */
  static class ResizableComponentHolder extends JComponent
  {
    Component component;
    private final ResizableComponentView view;

    ResizableComponentHolder(final ResizableComponentView view, Component c)
    {
      this.view = view;
      component = c;
      setLayout(new GridLayout(1, 1));
      add(component);
    }

    /**
     * An invalidation while attached is passed on to the view, so the text layout picks up the new
     * preferred size.
     */
    public void invalidate()
    {
      super.invalidate();
      if (getParent() != null)
      {
        view.preferenceChanged(view, true, true);
      }
    }

    public Set getFocusTraversalKeys(int id)
    {
      // Always returns the default traversal keys, so Tab moves focus out of the holder.
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(id);
    }

    public void scrollRectToVisible(java.awt.Rectangle rectangle)
    {
      // Scrolls the text pane to the element's start, not to the rectangle passed in. The
      // container must be a JTextPane, and failures are only logged.
      try
      {
        JTextPane container = (JTextPane) view.getContainer();
        container.scrollRectToVisible(container.modelToView(view.getElement().getStartOffset()));
      }
      catch (Exception e)
      {
        LOG.error("Failed to update scroll.", e);
      }
    }
    
    public void requestFocus()
    {
      // Focus goes to the inner component, not to the holder.
      component.requestFocus();
    }
  }
}
