/*
 * Marker interface that adds no methods to MouseListener.
 */
package com.lorvoria.editlive.common;

import java.awt.event.MouseListener;

public interface ExtendedMouseListener extends MouseListener {
}
