/*
 * Applet entry point that loads the document only on a Java runtime of 1.4 or later and otherwise
 * shows a localized message. While started, it forces finalization and garbage collection on a
 * repeating timer.
 */
package com.lorvoria.editlive.linux;

import com.lorvoria.editlive.applet.JsEditLiveApplet;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * EditLive! Linux Applet
 */
public class EditLiveJava extends JsEditLiveApplet {

    protected void loadDocument() {

        // Either test passes for a 1.4 or later runtime, e.g. 1.4 passes on the minor part and 2.x
        // on the major part, while 1.3 fails both and gets the message label.
        if (EditorCommandHandler.javaMajorVersion > 1 || EditorCommandHandler.javaMinorVersion >= 4) {
            super.loadDocument();
        } else {
            System.err.println("[FATAL] Java version < 1.4");
            this.getContentContainer().add(new JLabel(Languages.getString(264)));
        }
    }

    private Timer memoryTimer;

    /**
     * Collection runs once right away and then every 90 seconds; the timer is created only on the
     * first start and is restarted on later starts.
     */
    public void start() {
        System.runFinalization();
        System.gc();
        if (memoryTimer == null) {
            // A Swing Timer repeats by default, so this action keeps firing on the event thread
            // until stop() halts it.
            memoryTimer = new Timer(90000, new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    System.runFinalization();
                    System.gc();
                }
            });
        }
        memoryTimer.start();

    }

    /**
     * The timer is only stopped, not discarded, so the next start() reuses the same instance.
     */
    public void stop() {
        super.stop();
        if (memoryTimer != null) {
            memoryTimer.stop();
        }
    }
}
