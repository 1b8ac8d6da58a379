package com.lorvoria.editlive.common;

import java.awt.Cursor;

/**
 * Supplies the mouse cursor to show over a view.
 */
public interface CursorProvider {
  // Return a cursor for the view
  public Cursor getCursorForView();
}
