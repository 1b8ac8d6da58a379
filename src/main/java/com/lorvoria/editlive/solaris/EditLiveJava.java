package com.lorvoria.editlive.solaris;

import com.lorvoria.editlive.applet.JsEditLiveApplet;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;

import javax.swing.JLabel;

public class EditLiveJava extends JsEditLiveApplet {

  private javax.swing.Timer gcTimer;

  protected void loadDocument() {
    // Java versions older than 1.4 get an error label instead of the editor.
    if (EditorCommandHandler.javaMajorVersion > 1 || EditorCommandHandler.javaMinorVersion >= 4)
      super.loadDocument();
    else {
      System.err.println("[FATAL] Java version < 1.4");
      getContentContainer().add(new JLabel(Languages.getString(264)));
    }
  }

  /**
   * Each call starts a 90-second timer that forces finalization and collection; the timer from a
   * previous call is stopped first.
   */
  public void start() {
    // Run finalization and garbage collection now and then every 90 seconds.
    System.runFinalization();
    System.gc();
    javax.swing.AbstractAction gcAction = new javax.swing.AbstractAction() {
      public void actionPerformed(java.awt.event.ActionEvent ge) {
        System.runFinalization();
        System.gc();
      }
    };
    if (gcTimer != null)
      gcTimer.stop();
    gcTimer = new javax.swing.Timer(90000, gcAction);
    gcTimer.start();
  }

  public void stop() {
    super.stop();
    if (gcTimer != null)
      gcTimer.stop();
  }
}
