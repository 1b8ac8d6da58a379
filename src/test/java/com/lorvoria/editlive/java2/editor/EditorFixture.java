package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;

/**
 * An editor built as the bean builds it, from the bundled settings; commands go in as events the
 * way ActionHandler sends them, and the document comes out through the HTML filter.
 */
public class EditorFixture {

	final EditorCommandHandler handler = new EditorCommandHandler();

	EditorFixture(final String html) throws Exception {
		InputStream in = getClass().getResourceAsStream("/com/lorvoria/editlive/standard.xml");
		final String settings = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		onEdt(new Step() {
			public void run() throws Exception {
				handler.initFromXmlText(settings, new URL("file:/tmp/"));
				new EditorPanel(html, "", handler, false);
			}
		});
	}

	/** Selects from..to of the first occurrence of the text in the document; from == to puts the caret there. */
	void select(final String text, final int from, final int to) throws Exception {
		onEdt(new Step() {
			public void run() throws Exception {
				Document d = handler.getEditorPane().getHTMLPane().getDocument();
				int start = d.getText(0, d.getLength()).indexOf(text);
				handler.getEditorPane().getHTMLPane().select(start + from, start + to);
			}
		});
	}

	/** The start of the n-th table cell of the document, counting from 0. */
	int cell(int n) {
		ElementIterator cells = new ElementIterator(handler.getEditorPane().getHTMLPane().getDocument());
		for (Element e = cells.first(); e != null; e = cells.next()) {
			if (e.getName().equals("td") && n-- == 0) {
				return e.getStartOffset();
			}
		}
		throw new AssertionError("no cell " + n);
	}

	void command(final int type, final Object data, final int flags) throws Exception {
		onEdt(new Step() {
			public void run() {
				handler.dispatchEvent(new EditorEvent(this, type, data, flags));
			}
		});
	}

	JDialog commandWithDialog(int type) throws Exception {
		return commandWithDialog(handler, type);
	}

	/** Sends a command that opens a modal dialog and returns the dialog once it shows. */
	public static JDialog commandWithDialog(final EditorCommandHandler handler, final int type) throws Exception {
		List before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handler.dispatchEvent(new EditorEvent(this, type, null, -1));
			}
		});
		for (int i = 0; i < 100; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof JDialog && windows[w].isShowing() && !before.contains(windows[w])) {
					return (JDialog) windows[w];
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog for command " + type);
	}

	/** Clicks a button of the dialog, found by name or text, and waits for the command to end. */
	void press(JDialog dialog, String button) throws Exception {
		final AbstractButton b = (AbstractButton) find(dialog, AbstractButton.class, button);
		onEdt(new Step() {
			public void run() {
				b.doClick();
			}
		});
		onEdt(new Step() {
			public void run() {
			}
		});
	}

	/**
	 * The first component of the type under c, c included, whose name or button text is the one
	 * given (any, when it is null).
	 */
	public static Component find(Component c, Class type, String name) {
		if (type.isInstance(c) && (name == null || name.equals(c.getName())
				|| (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText())))) {
			return c;
		}
		Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < children.length; i++) {
			Component found = find(children[i], type, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The body of the document as the editor gives it out, on one line. */
	String body() throws Exception {
		final String[] text = new String[1];
		onEdt(new Step() {
			public void run() {
				text[0] = handler.getEditorText();
			}
		});
		String s = text[0].replaceAll("\\s*\n\\s*", "");
		return s.substring(s.indexOf("<body>") + 6, s.indexOf("</body>"));
	}

	interface Step {
		void run() throws Exception;
	}

	static void onEdt(final Step step) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					step.run();
				}
				catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
