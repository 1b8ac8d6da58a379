package com.lorvoria.editlive.java2;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Non-modal dialog showing a message and a running progress bar while a task such as an upload
 * goes on. It is shown when built and closed with dispose().
 */
public class ProgressDialog extends JDialog {

    public ProgressDialog(String message) {
        super((java.awt.Frame) null, false);

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JProgressBar progressBar = new JProgressBar();
        // The length of the task is not known, so the bar only shows that work is going on.
        progressBar.setIndeterminate(true);
        panel.add(progressBar, BorderLayout.CENTER);
        getContentPane().add(panel);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // The task usually runs on the calling thread, which may be the event thread, so the
        // dialog is painted now rather than when that thread is free again.
        getRootPane().paintImmediately(getRootPane().getBounds());
    }
}
