/*
 * Contract for enabling or disabling one editor UI component on behalf of an action.
 */
package com.lorvoria.editlive.java2.editor.actionhandler;

public interface ComponentCallback
{
    public void setEnabled(boolean enable, Object component, java.util.Hashtable actionProperties, ActionHandler actionHandler);
}
