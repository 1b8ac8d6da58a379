/*
 * Lays out a vertical block with a strip above its children for the decorator's image and a strip
 * below for its alternate image, both drawn at the left edge. The requirement and layout overrides
 * must agree: requirements add both image heights along Y, and layoutMajorAxis takes the same
 * heights back out before pushing the children below the top strip. The decorator gets the
 * enclosing EPane's command handler when the view gets a parent, and clicks are forwarded to it.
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
import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A block view that leaves room for a decorator image above its content and
 * an alternate decorator image below it.  Mouse clicks are passed on to the
 * decorator.
 */
public class LabelBlockView extends DecoratedBlockView implements ExtendedMouseListener, CursorProvider {


  private IconTextView decorator;

  public LabelBlockView(Element element, Object renderContext) {
    super(element, View.Y_AXIS);
    decorator = new IconTextView( this, renderContext );
  }

  public void setPropertiesFromAttributes() {
    super.setPropertiesFromAttributes();
    // The decorator's images are reloaded each time attributes are refreshed, against the current
    // host component.
    decorator.loadImages(getContainer());
  }

  protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
    return adjustRequirements(axis, super.calculateMajorAxisRequirements(axis, r));
  }

  protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
    return adjustRequirements(axis, super.calculateMinorAxisRequirements(axis, r));
  }

  private SizeRequirements adjustRequirements(int axis, SizeRequirements r) {
    if (axis == Y_AXIS) {
      // Along Y both strips stack, so both heights are added to every bound: a 16-pixel image, a
      // 12-pixel alternate image and 100 pixels of children give a preferred height of 128.
      int largestWidth = decorator.getHeight() + decorator.getAltHeight();
      r.minimum += largestWidth;
      r.preferred += largestWidth;
      r.maximum += largestWidth;
    } else {
      // Along X the block only widens when the wider image exceeds the content: image widths of 40
      // and 30 over 25 pixels of content give 40.
      int largestHeight = Math.max(decorator.getWidth(), decorator.getAltWidth());
      r.minimum = Math.max(r.minimum, largestHeight);
      r.preferred = Math.max(r.preferred, largestHeight);
      r.maximum = Math.max(r.maximum, largestHeight);
    }
    return r;
  }

  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    if (axis == Y_AXIS) {
      // Children share the target span minus both strips, then each offset is pushed down past the
      // top strip: with a 128 target and strips of 16 and 12, children share 100 pixels starting
      // at 16.
      super.layoutMajorAxis(targetSpan - (decorator.getHeight() + decorator.getAltHeight()),
             axis, offsets, spans);
      for (int i = 0; i< offsets.length; i++) {
         offsets[i] += decorator.getHeight();
      }
    } else {
      super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    }
  }

  public void paint(Graphics g, Shape allocation) {
    super.paint(g, allocation);
    Rectangle bounds = allocation instanceof Rectangle ? (Rectangle)allocation : allocation.getBounds();
    decorator.paintImage(getContainer(), g, bounds.x, bounds.y);
    // The alternate image's top sits its own height above the bottom edge, inside the strip kept
    // free by layoutMajorAxis.
    int altY = bounds.y + bounds.height - decorator.getAltHeight();
    decorator.paintAltImage(getContainer(), g, bounds.x, altY);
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
        // The search starts at the host's parent and climbs until an EPane is found; if none is
        // found the decorator's handler is left unchanged.
        Container wrapper = host.getParent();
        while (( wrapper != null ) && !( wrapper instanceof EPane)) {
            wrapper = wrapper.getParent();
        }
        if( wrapper != null ) {
            decorator.setCommandHandler(( (EPane)wrapper).getCommandHandlerForwarder() );
        }
    }
  }

  // ---- mouse listener methods --------------------------------------

  public void mouseClicked(MouseEvent e) {
    // Every click is forwarded, wherever it lands in the block; the other mouse events are
    // ignored.
    decorator.forwardMouseEvent(e);
  }

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void mousePressed(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
    return super.viewToModel(x, y, a, biasReturn);
  }

  // ---- CursorProvider methods --------------------------------------

  public Cursor getCursorForView() {
    return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  }
}
