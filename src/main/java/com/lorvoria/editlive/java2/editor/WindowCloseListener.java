package com.lorvoria.editlive.java2.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

  private final EPane pane;

  WindowCloseListener(final EPane pane) {
    this.pane = pane;
  }

  /**
   * Closing and closed run the same guarded step, so the pane is restored as a document listener
   * whichever event arrives.
   */
  public void windowClosed(WindowEvent e) {
    // Re-register the pane as a document listener if it is not registered.
    if(!pane.isDocumentListenerRegistered()) {
      pane.document.addDocumentListener(pane);
    }
  }

  public void windowClosing(WindowEvent e) {
    // Re-register the pane as a document listener if it is not registered.
    if(!pane.isDocumentListenerRegistered()) {
      pane.document.addDocumentListener(pane);
    }
  }

}
