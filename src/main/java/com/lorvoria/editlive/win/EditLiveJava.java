package com.lorvoria.editlive.win;

import com.lorvoria.editlive.applet.JsEditLiveApplet;

public class EditLiveJava extends JsEditLiveApplet {
    private javax.swing.Timer gcTimer;
    public void init() {
        super.init();
    }

    /**
     * Each call stops any timer started by an earlier call and starts one that forces finalization
     * and collection every 90000 ms on the Swing event thread.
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
        if (gcTimer != null) {
            gcTimer.stop();
        }
        gcTimer = new javax.swing.Timer(90000, gcAction);
        gcTimer.start();
    }

    public void stop() {
        super.stop();
        if (gcTimer != null) {
            gcTimer.stop();
        }
    }

}
