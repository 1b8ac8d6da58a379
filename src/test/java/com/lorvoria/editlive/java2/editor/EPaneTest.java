/*
 * open loads the bundled standard.xml settings and builds an EditorCommandHandler on the event
 * thread. It records every event the handler dispatches into events, then builds an EditorPanel
 * whose pane the handler afterwards returns. send dispatches an EditorEvent of a numeric type with
 * data and flags, and type moves the caret and may type text. Each of these ends with settle, so
 * assertions run after the work those steps queued on the event thread. Tests then compare
 * getEditorText, the design document's text, sourceMode, or the last event of given types.
 */
package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;

/**
 * The editing pane as the bean builds it from the bundled settings, driven by the events the
 * action handler sends.
 */
public class EPaneTest {

	private EditorCommandHandler handler;
	private EPane pane;
	/** Every event dispatched, in order. */
	private final List events = new ArrayList();

	private void open(final String html) throws Exception {
		InputStream in = EditLiveBean.class.getResourceAsStream("standard.xml");
		// The \\A delimiter matches only at the start of the input, so next returns the whole
		// stream as one token.
		final String settings = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					handler = new EditorCommandHandler();
					handler.initFromXmlText(settings, new URL("http://localhost/"));
					handler.addListener(new EventHandler() {
						public void handleEvent(EditorEvent e) {
							events.add(e);
						}
					});
					// The panel is not kept. Building it makes its pane reachable through the
					// handler, which the next line relies on.
					new EditorPanel(html, "", handler, false);
					pane = handler.getEditorPane();
				} catch (Exception e) {
					// Wrapped so that the failure reaches the test thread through invokeAndWait
					// and fails the test.
					throw new RuntimeException(e);
				}
			}
		});
		settle();
	}

	/** Runs what the pane left for the event thread. */
	private void settle() throws Exception {
		// Three empty round trips let work that was queued by already-queued work run first. A
		// chain deeper than three would still be pending.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
	}

	private void send(final int type, final Object data, final int flags) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Dispatched on the event thread, with the Runnable as the event's source.
				handler.dispatchEvent(new EditorEvent(this, type, data, flags));
			}
		});
		settle();
	}

	/** Puts the caret in the pane and types the text there, if any. */
	private void type(final JTextComponent c, final int at, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.setCaretPosition(at);
				if (text != null) {
					c.replaceSelection(text);
				}
			}
		});
		settle();
	}

	/** The last of the given signals sent. */
	private EditorEvent last(int a, int b) {
		// Scans backward so the most recent match wins. Returns null if neither type was ever
		// sent.
		for (int i = events.size() - 1; i >= 0; i--) {
			EditorEvent e = (EditorEvent) events.get(i);
			if (e.getType() == a || e.getType() == b) {
				return e;
			}
		}
		return null;
	}

	private String bodyText() throws Exception {
		// The design pane's document text without markup, which is what the design view shows.
		return pane.getHTMLPane().getDocument().getText(0, pane.getHTMLPane().getDocument().getLength());
	}

	@Test
	public void loadedDocumentComesBackThroughTheFilter() throws Exception {
		open("<html><head><title>T</title></head><body><h1>Head</h1><p>One <b>two</b></p></body></html>");
		String text = handler.getEditorText();
		assertTrue(text, text.indexOf("<h1>Head</h1>") >= 0);
		assertTrue(text, text.indexOf("<p>One <b>two</b></p>") >= 0);
	}

	@Test
	public void styleOfAnImageInFontAndItalicIsKept() throws Exception {
		open("<html><body><p><font face=\"Arial\"><i><img src=\"a.gif\" style=\"color: #ff0000\"></i></font></p></body></html>");
		String text = handler.getEditorText();
		assertTrue(text, text.indexOf("style=\"color: #ff0000") >= 0);
	}

	@Test
	public void sourceChangeShowsInDesignViewAfterSwitching() throws Exception {
		open("<html><body><p>Before</p></body></html>");
		// the source tab is picked
		send(95, "1", 1);
		assertTrue(pane.sourceMode);
		// Adding 6, the length of Before, puts the caret just after that word.
		type(pane.getSourcePane(), pane.getSourcePane().getText().indexOf("Before") + 6, " and after");
		// the design view is picked from the menu
		send(29, "true", -1);
		assertTrue(bodyText(), bodyText().indexOf("Before and after") >= 0);
		assertTrue(handler.getEditorText().indexOf("<p>Before and after</p>") >= 0);
	}

	@Test
	public void caretInBoldTextSendsBoldOn() throws Exception {
		open("<html><body><p>plain <b>strong</b></p></body></html>");
		// Adding 2 puts the caret inside strong. bold - 6 lands two characters into plain, outside
		// the b element.
		int bold = bodyText().indexOf("strong") + 2;
		type(pane.getHTMLPane(), bold, null);
		// The last of events 27 and 28 must be 28 with the caret in the bold word, and 27 with it
		// in the plain word.
		assertEquals(28, last(27, 28).getType());
		type(pane.getHTMLPane(), bold - 6, null);
		assertEquals(27, last(27, 28).getType());
	}

	@Test
	public void undoRestoresTheTextAndRedoBringsItBack() throws Exception {
		open("<html><body><p>Kept</p></body></html>");
		type(pane.getHTMLPane(), bodyText().indexOf("Kept") + 4, " typed");
		assertTrue(handler.getEditorText().indexOf("<p>Kept typed</p>") >= 0);
		// After typing, the last type 1 event carries "true". After send(3) undoes, the last type
		// 0 event does, and send(2) brings the typed text back, as the body checks show.
		assertEquals("true", last(1, 1).getStringData());
		send(3, null, -1);
		assertTrue(handler.getEditorText(), handler.getEditorText().indexOf("<p>Kept</p>") >= 0);
		assertEquals("true", last(0, 0).getStringData());
		send(2, null, -1);
		assertTrue(handler.getEditorText().indexOf("<p>Kept typed</p>") >= 0);
	}

	@Test
	public void sourceStepUndoneFromDesignViewShowsTheSourceView() throws Exception {
		open("<html><body><p>Start</p></body></html>");
		send(30, "false", -1);
		type(pane.getSourcePane(), pane.getSourcePane().getText().indexOf("Start") + 5, "ed");
		send(29, "true", -1);
		assertTrue(bodyText().indexOf("Started") >= 0);
		// Undoing the source edit from design view switches back to source mode. Once design is
		// shown again, its text no longer holds Started.
		send(3, null, -1);
		assertTrue(pane.sourceMode);
		assertTrue(handler.getEditorText().indexOf("<p>Start</p>") >= 0);
		send(29, "true", -1);
		assertTrue(bodyText(), bodyText().indexOf("Started") < 0);
	}
}
