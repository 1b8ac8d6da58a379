package com.lorvoria.editlive.java2.http;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.lorvoria.editlive.java2.editor.EditorFixture;

/**
 * Plays the user at the editor's dialogs while running: a message or question box is answered with its first
 * button and its text kept in messages; a login dialog gets the given user name and password and OK.
 */
public class Dialogs extends Thread {

	public final List messages = new ArrayList();
	private final String user;
	private final String password;
	private Set shown = new HashSet();

	public Dialogs(String user, String password) {
		this.user = user;
		this.password = password;
		setDaemon(true);
		start();
	}

	public void run() {
		while (!isInterrupted()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Set showing = new HashSet();
						Window[] windows = Window.getWindows();
						for (int i = 0; i < windows.length; i++) {
							if (!windows[i].isShowing()) {
								continue;
							}
							showing.add(windows[i]);
							// a window is answered at the look after the one that first saw it: an option pane
							// resets its value when its shown event comes, which may still be on its way
							if (!shown.contains(windows[i])) {
								continue;
							}
							if (windows[i] instanceof AuthDialog) {
								messages.add(((JLabel) EditorFixture.find(windows[i], JLabel.class, "message")).getText());
								((JTextComponent) EditorFixture.find(windows[i], JTextComponent.class, "username")).setText(user);
								((JTextComponent) EditorFixture.find(windows[i], JTextComponent.class, "password")).setText(password);
								((AbstractButton) EditorFixture.find(windows[i], AbstractButton.class, "ok")).doClick();
							} else if (windows[i] instanceof JDialog
								&& ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JOptionPane) {
								JOptionPane pane = (JOptionPane) ((JDialog) windows[i]).getContentPane().getComponent(0);
								messages.add(pane.getMessage());
								pane.setValue(new Integer(JOptionPane.YES_OPTION));
							}
						}
						shown = showing;
					}
				});
				Thread.sleep(100);
			} catch (Exception e) {
				return;
			}
		}
	}

}
