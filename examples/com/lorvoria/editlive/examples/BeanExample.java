/*
 * Example host of the bean: a Swing program with a window holding the editor bean, printing the
 * edited HTML when the window closes.
 */
package com.lorvoria.editlive.examples;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.lorvoria.editlive.EditLiveBean;

public class BeanExample {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final EditLiveBean bean = new EditLiveBean();
				JFrame frame = new JFrame("EditLiveBean");
				frame.getContentPane().add(bean);
				frame.setSize(800, 600);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.out.println(bean.getSourceHtml());
						System.exit(0);
					}
				});
				frame.setVisible(true);
			}
		});
	}
}
