package com.lorvoria.editlive.win;

import com.lorvoria.editlive.applet.JsEditLiveApplet;

public class EditLiveJava extends JsEditLiveApplet {
    public void init() {
        super.init();
    }

    /**
     * Each call starts a further timer that forces finalization and collection every 90000 ms on
     * the Swing event thread; none is stopped here.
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
        javax.swing.Timer gcTimer = new javax.swing.Timer(90000, gcAction);
        gcTimer.start();
    }

}
