package com.lorvoria.editlive.java2.editor.actionhandler;

import com.lorvoria.editlive.common.EditorEvent;

import java.util.Hashtable;

/**
 * Two-state actions: implementations set the component's selection together with its label or
 * tooltip.
 */
public interface ToggleCallback extends ComponentCallback
{
  public void setOn(EditorEvent editorEvent, Hashtable action, Object button, ActionHandler actionHandler);
  public void setOff(EditorEvent editorEvent, Hashtable action, Object button, ActionHandler actionHandler);

   /**
    * This function has a side effect - it updates the text
    * of the source button to match its selection state.
    */
  public Object toggle(java.awt.event.ActionEvent e, ActionHandler actionHandler, int[] selIndex);
}
