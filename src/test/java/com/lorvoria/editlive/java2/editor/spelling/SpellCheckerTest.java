package com.lorvoria.editlive.java2.editor.spelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorFixture;
import com.lorvoria.editlive.languages.Languages;

import org.junit.Test;

public class SpellCheckerTest {

	@Test
	public void theMisspeltWordIsChangedAndTheUserWordIsNotReported() throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.initFromXmlText("<editLiveForJava/>", new File("page.html").toURI().toURL());
		String userWords = handler.readRegistry("custom_words");
		try {
			handler.addCustomDictionaryWord("lorvoriaword");
			final JTextArea text = new JTextArea("We will recieve the lorvoriaword today.");
			new SpellChecker(null, handler, new SpellChecker.SpellCheckCallback() {
				public void spellCheckerReady(SpellChecker spellChecker) {
					spellChecker.checkSpelling(new JTextComponent[] {text});
				}
			});

			JDialog dialog = showingDialog();
			assertEquals("recieve", text.getSelectedText());
			assertEquals("receive", ((JList) EditorFixture.find(dialog, JList.class, null)).getSelectedValue());
			click(dialog, Languages.getString(1152));

			// no other word is asked about: the check ends with its message
			dialog = showingDialog();
			assertTrue(EditorFixture.find(dialog, JOptionPane.class, null) != null);
			click(dialog, null);
			assertEquals("We will receive the lorvoriaword today.", text.getText());
		} finally {
			handler.writeRegistry("custom_words", userWords);
		}
	}

	private static JDialog showingDialog() throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (windows[j] instanceof JDialog && windows[j].isShowing()) {
					return (JDialog) windows[j];
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Clicks the button with the text, or any button when text is null, and waits till the dialog is gone. */
	private static void click(final JDialog dialog, String text) throws Exception {
		final JButton button = (JButton) EditorFixture.find(dialog, JButton.class, text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		while (dialog.isShowing()) {
			Thread.sleep(50);
		}
	}

}
