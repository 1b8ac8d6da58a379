/*
 * Drives toggle-style Swing buttons and menu items from action tables that carry "text", optional
 * "offText", "group" and "value" entries. setOn and setOff set the selection from the editor's
 * state, and toggle reads it back after a click. Each of the three swaps between "text" and
 * "offText". Menu items show that text as their label and other buttons show it as a tooltip.
 */
package com.lorvoria.editlive.java2.editor.actionhandler;

import com.lorvoria.editlive.common.EditorEvent;

import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToggleButtonCallback implements ToggleCallback
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.actionhandler.AbstractButtonToggleCallback");
  private static final ToggleButtonCallback INSTANCE = new ToggleButtonCallback();
  private ToggleButtonCallback()
  {
  }

  public static ToggleButtonCallback getInstance()
  {
    return INSTANCE;
  }

  /**
   * The action table must not be null; the button may be, and then nothing happens.
   */
  public void setOn(EditorEvent editorEvent, Hashtable action, Object button, ActionHandler actionHandler)
  {
    if(button != null)
    {
      if(action.get("group") != null)
      {
        // if something else in this group is selected, de-select it
        List list = actionHandler.getGroupMembers(action.get("group"));
        for (int j = 0; j < list.size(); j++)
        {
          javax.swing.AbstractButton member = (javax.swing.AbstractButton) list.get(j);
          // Only group members whose class is assignable to or from this button's class are
          // cleared, so a JCheckBoxMenuItem and a JToggleButton in the same group leave each other
          // alone.
          if(member.getClass().isAssignableFrom(((javax.swing.AbstractButton) button).getClass()) || ((javax.swing.AbstractButton) button).getClass().isAssignableFrom(member.getClass()))
          {
            member.setSelected(false);
          }
        }
      }
      ((javax.swing.AbstractButton) button).setSelected(true);
      if (button instanceof javax.swing.JMenuItem) {
        ((javax.swing.AbstractButton) button).setText((String) action.get("text"));
      } else {
        ((javax.swing.AbstractButton) button).setToolTipText((String) action.get("text"));
      }
    }
  }

  public void setOff(EditorEvent editorEvent, Hashtable action, Object button, ActionHandler actionHandler)
  {
    if(button != null)
    {
      ((javax.swing.AbstractButton) button).setSelected(false);
      // With no "offText" the label or tooltip keeps whatever it showed while on.
      if(action.get("offText") != null)
      {
        if (button instanceof javax.swing.JMenuItem) {
          ((javax.swing.AbstractButton) button).setText((String) action.get("offText"));
        } else {
          ((javax.swing.AbstractButton) button).setToolTipText((String) action.get("offText"));
        }
      }
    }
  }

  /**
   * Reads the action from the event's command, updates the source's text to match its new selected
   * state, and returns the action's "value". When the source is not a button, the text step is
   * skipped but the value is still returned.
   */
  public Object toggle(java.awt.event.ActionEvent e, ActionHandler handler, int[] selIndex)
  {
    Hashtable properties = handler.resolveActionByKey(e.getActionCommand());
    Object value = properties.get("value");
    Object source = e.getSource();

    if (source instanceof javax.swing.AbstractButton)
    {
      javax.swing.AbstractButton button = (javax.swing.AbstractButton) source;

      // The marker "eljSelected" means the value is the selection state itself, so it becomes
      // "true" or "false".
      if (value != null && value.equals("eljSelected")) {
        value = String.valueOf(button.isSelected());
      }

      // "offText" applies only while unselected and only if present; every other case uses "text".
      if (!button.isSelected() && properties.get("offText") != null)
      {
        // use alternative texts.
        if (button instanceof javax.swing.JMenuItem) {
          button.setText((String) properties.get("offText"));
        } else {
          button.setToolTipText((String) properties.get("offText"));
        }
      }
      else
      {
        // use the normal texts.
        if (button instanceof javax.swing.JMenuItem) {
          button.setText((String) properties.get("text"));
        } else {
          button.setToolTipText((String) properties.get("text"));
        }
      }
    }

    try
    {
        // A numeric value such as "2" sets selIndex[0] to 2; "true", "false" or a null value
        // (parsed as "null") fail, are logged at trace level, and leave the index unchanged.
        selIndex[0] = Integer.parseInt(String.valueOf(value));
    }
    catch(NumberFormatException nfe)
    {
        LOG.trace("Could not parse value: " + value, nfe);
    }

    return value;
  }

  public void setEnabled(boolean enable, Object button, Hashtable action, ActionHandler actionHandler)
  {
    if(button != null)
    {
      ((javax.swing.AbstractButton) button).setEnabled(enable);
    }
  }
}
