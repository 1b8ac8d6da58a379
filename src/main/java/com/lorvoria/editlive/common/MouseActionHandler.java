/*
 * Callback that receives a Marker together with the MouseEvent that concerned it.
 */
package com.lorvoria.editlive.common;

import java.awt.event.MouseEvent;

public interface MouseActionHandler {
    public void handle(Marker m, MouseEvent e);
}
