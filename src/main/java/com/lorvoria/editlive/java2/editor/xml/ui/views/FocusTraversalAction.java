/*
 * Replaces a component's Tab and Shift-Tab handling so focus moves between the direct children of
 * a chosen container in their component order. Each static `install` call builds an action that
 * unbinds the old keystrokes and turns off AWT's own traversal keys. It then binds both keystrokes
 * to itself in the component's input and action maps, where the maps keep it reachable. When
 * triggered, `actionPerformed` reads the Shift modifier to pick a direction. `moveFocus` then
 * finds the container child that holds the component and focuses its neighbour.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class FocusTraversalAction extends AbstractAction
{
  private static final KeyStroke forwardKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
  private static final KeyStroke backwardKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);

  private Container container;
  private JComponent component;

  private boolean forwardEnabled;
  private boolean backwardEnabled;

  private FocusTraversalAction(Container container, JComponent component, boolean forwardEnabled, boolean backwardEnabled)
  {
    this.container = container;
    this.component = component;
    this.forwardEnabled = forwardEnabled;
    this.backwardEnabled = backwardEnabled;

    // Remove existing key traps
    this.component.unregisterKeyboardAction(forwardKey);
    this.component.unregisterKeyboardAction(backwardKey);
    // Runtimes at version 1.4 or later otherwise consume Tab for their own focus traversal, so the
    // keystroke would never reach the input map.
    if (EditorCommandHandler.javaMajorVersion > 1 || EditorCommandHandler.javaMinorVersion >= 4)
    {
      this.component.setFocusTraversalKeysEnabled(false);
    }


    // setup stop for focus traversal
    this.component.getActionMap().put("focusNext", this);
    // Both keystrokes go to the same action; the direction is chosen later from the event's
    // modifiers.
    this.component.getInputMap().put(forwardKey, "focusNext");
    this.component.getInputMap().put(backwardKey, "focusNext");
  }

  /**
   * Also binds the keystrokes in the input map for the given condition, so Tab pressed inside a
   * focused descendant triggers the action too.
   */
  private FocusTraversalAction(Container container, JComponent component, int ifCondition)
  {
    this(container, component, true, true);
    this.component.getInputMap(ifCondition).put(forwardKey, "focusNext");
    this.component.getInputMap(ifCondition).put(backwardKey, "focusNext");
  }

  public static void install(Container container, JComponent component)
  {
    new FocusTraversalAction(container, component, true, true);
  }  
  
  public static void install(Container container, JComponent component, boolean forwardEnabled, boolean backwardEnabled)
  {
    new FocusTraversalAction(container, component, forwardEnabled, backwardEnabled);
  }
  
  public static void installForInputMap(Container container, JComponent component)
  {
    new FocusTraversalAction(container, component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Forward unless the modifiers are exactly Shift.
    moveFocus(component, container, e.getModifiers() != InputEvent.SHIFT_MASK);
  }

  private void moveFocus(Component component, Container container, boolean forward)
  {
    // A disabled direction falls back to the normal AWT traversal instead of the container walk.
    if (forward && !forwardEnabled)
    {
      component.transferFocus();
      return;
    }
    
    else if (!forward && !backwardEnabled)
    {
      component.transferFocusBackward();
      return;
    }
    
    Component children[] = container.getComponents();
    Component current = component;
    // Precondition: the component must be a descendant of the container, since the walk climbs
    // parents until it reaches a direct child.
    while (current.getParent() != container)
    {
      current = current.getParent();
    }
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] == current)
      {
        int next = i + 1;
        if (!forward)
        {
          next = i - 1;
        }

        // At either end nothing happens and focus stays put; for example, with three children and
        // the current one at index 2, forward gives next = 3, which is out of range.
        if (children.length > next && next >= 0)
        {
          children[next].requestFocus();
          if (children[next] instanceof JComponent)
          {

            ((JComponent) children[next]).scrollRectToVisible(children[next].getBounds());
          }
          if (children[next] instanceof JTextComponent)
          {

            ((JTextComponent) children[next]).selectAll();
          }
        }
        break;
      }
    }
  }
}
