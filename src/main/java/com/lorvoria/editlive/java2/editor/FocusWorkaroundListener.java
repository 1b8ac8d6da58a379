package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

class FocusWorkaroundListener extends MouseAdapter {

  private final EPane pane;

  FocusWorkaroundListener(final EPane pane) {
    this.pane = pane;
  }

  // Briefly shows and disposes an off-screen frame when the source pane
  // lacks focus on Solaris, Linux or the matching runtime.
  public void mousePressed(MouseEvent e) {
         // Nothing happens while the source pane already has focus, so clicks inside a focused
         // pane never create a frame.
         if(!pane.sourcePane.hasFocus()) {
            // The os.name checks ignore case, so "SunOS" and "Linux" also match.
            if((System.getProperty("os.name").equalsIgnoreCase("sunos") ||
            System.getProperty("os.name").equalsIgnoreCase("linux")) ||
                      (EditorCommandHandler.isMrjRuntime && EditorCommandHandler.isInternetExplorer)) {
                JFrame jf = new JFrame();
                jf.setSize(1,1);
                // At 1x1 pixels and placed at -100,-100, the frame lies wholly off screen while it
                // is shown and hidden.
                jf.setLocation(-100,-100);
                jf.show();
                jf.hide();
                jf.dispose();
            }
        }
  }

}
