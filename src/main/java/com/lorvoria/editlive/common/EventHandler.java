/*
 * Implementers receive editor events through one handleEvent callback.
 */
package com.lorvoria.editlive.common;

public interface EventHandler {

    public void handleEvent(EditorEvent sEvent);
}
