package com.lorvoria.editlive.java2.editor.p;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JButton;

import org.junit.Test;

public class SpecialCharDialogTest {

	@Test
	public void aFontWithOnlyTheCopyrightSignOffersOnlyCopy() {
		Font copyrightOnly = new Font("Dialog", Font.PLAIN, 12) {
			public boolean canDisplay(char c) {
				return c == '\u00a9';
			}
		};
		SpecialCharDialog dialog = new SpecialCharDialog((Frame) null, copyrightOnly);
		// the character buttons are the first panel of the dialog
		Container characters = (Container) dialog.getContentPane().getComponent(0);
		assertEquals(1, characters.getComponentCount());
		((JButton) characters.getComponent(0)).doClick();
		assertEquals("&copy;", dialog.getEnteredText());
		dialog.dispose();
	}
}
