/*
 * Draws a one-pixel line border whose colour follows the focus and mouse-hover state of the
 * components it listens to. The constructors register this object as a mouse and focus listener on
 * one or more child components. Each enter, exit, focus gain or focus loss updates a shared flag
 * and repaints the owner. Painting, insets and opacity are then delegated to whichever of three
 * prebuilt line borders `currentBorder` picks.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/** A line border that changes colour on hover and focus. */
public class ComponentBorder implements Border, FocusListener, MouseListener
{
  private static final java.awt.Color lightColor = new java.awt.Color(222, 223, 222);
  private static final java.awt.Color darkColor = new java.awt.Color(132, 130, 132);
  private static final java.awt.Color blueColor = new java.awt.Color(0, 81, 222);

  private static final Border lightBorder = BorderFactory.createLineBorder(lightColor);
  private static final Border darkBorder = BorderFactory.createLineBorder(darkColor);
  private static final Border focusedBorder = BorderFactory.createLineBorder(blueColor);

  private boolean focused = false;
  private boolean hovered = false;

  /**
   * Component repainted on every state change; it can differ from the components being listened
   * to, so a parent can show the border for a child.
   */
  private Component owner;

  public ComponentBorder()
  {
  }

  public ComponentBorder(Component child)
  {
    this(child, child);
  }

  public ComponentBorder(Component child, Component owner)
  {
    this.owner = owner;
    child.addMouseListener(this);
    child.addFocusListener(this);
  }

  /**
   * All children share one pair of flags, so leaving any child clears `hovered` even if the
   * pointer moves straight into a sibling.
   */
  public ComponentBorder(Component[] children, Component owner)
  {
    this.owner = owner;
    for (int i = 0; i < children.length; i++)
    {
      Component child = children[i];
      child.addMouseListener(this);
      child.addFocusListener(this);
    }
  }

  /**
   * Focus takes precedence over hover: a focused and hovered component still gets the focused
   * border.
   */
  protected Border currentBorder()
  {
    if (focused)
    {
      return focusedBorder;
    }

    else
    {
      if (hovered)
      {
        return darkBorder;
      }

      return lightBorder;
    }
  }

  public void paintBorder(Component c, java.awt.Graphics g, int x, int y, int w, int h)
  {
    Border b = currentBorder();
    b.paintBorder(c, g, x, y, w, h);
  }

  /**
   * All three borders are created with the default thickness of one pixel, so the insets do not
   * change between states and layout never shifts.
   */
  public Insets getBorderInsets(Component c)
  {
    return currentBorder().getBorderInsets(c);
  }

  public boolean isBorderOpaque()
  {
    return currentBorder().isBorderOpaque();
  }

  public void focusGained(FocusEvent e)
  {
    focused = true;
    owner.repaint();
  }

  public void focusLost(FocusEvent e)
  {
    focused = false;
    owner.repaint();
  }

  public void mouseClicked(MouseEvent evt)
  {
  }

  public void mousePressed(MouseEvent evt)
  {
  }

  public void mouseReleased(MouseEvent evt)
  {
  }

  public void mouseEntered(MouseEvent evt)
  {
    hovered = true;
    owner.repaint();
  }

  public void mouseExited(MouseEvent evt)
  {
    hovered = false;
    owner.repaint();
  }
}
