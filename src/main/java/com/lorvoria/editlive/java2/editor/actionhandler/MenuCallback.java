/*
 * Adds menu steps to the enable contract: reading a chosen value from a click, marking the current
 * value, and finding the clicked option's action.
 */
package com.lorvoria.editlive.java2.editor.actionhandler;

import java.util.Hashtable;

public interface MenuCallback extends ComponentCallback
{
    public String lookupValue(java.awt.event.ActionEvent e, ActionHandler actionHandler, int[] selIndex);
    public void updateMenu(Object value, int index, ActionHandler actionHandler, Object component, Hashtable actionProperties);

    public Hashtable getOptions(java.awt.event.ActionEvent e, ActionHandler actionHandler);
}
