/*
 * Checks, on the Swing event thread, that an EditLiveBean hands out the text typed into its inner
 * HTML pane as body content. It also checks that a focus gain on that pane reaches the bean's own
 * focus listeners once, with the bean as the event source.
 */
package com.lorvoria.editlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.lorvoria.editlive.common.EditorEvent;

public class EditLiveBeanTest {

	@Test
	public void typedTextAndFocusComeFromTheBean() throws Exception {
		// A one-element array lets the anonymous Runnable hand the bean it builds back to the test
		// thread after invokeAndWait returns.
		final EditLiveBean[] bean = new EditLiveBean[1];
		final List focused = new ArrayList();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bean[0] = new EditLiveBean();
				bean[0].addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						focused.add(e.getSource());
					}
				});
				JEditorPane pane = bean[0].commandHandler.getEditorPane().getHTMLPane();
				// Select All from the menu, then typing
				bean[0].commandHandler.dispatchEvent(new EditorEvent(this, 34, null, -1));
				pane.replaceSelection("Typed");
				// as the focus manager hands a focus change to the pane's listeners
				FocusListener[] listeners = pane.getFocusListeners();
				for (int i = 0; i < listeners.length; i++) {
					// The listeners are called directly instead of requesting focus, so the test
					// needs no shown window and no real focus.
					listeners[i].focusGained(new FocusEvent(pane, FocusEvent.FOCUS_GAINED));
				}
			}
		});
		assertEquals("\n<p>Typed</p>\n", bean[0].getBodyContent());
		assertEquals(1, focused.size());
		assertSame(bean[0], focused.get(0));
	}
}
