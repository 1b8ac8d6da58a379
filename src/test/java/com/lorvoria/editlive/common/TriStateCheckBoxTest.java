/*
 * Clicks a TriStateCheckBox on the event thread, starting from a given state, and records the
 * state that each action listener call sees. One click from 0 must report only 2, and one click
 * from 1 must report only 0.
 */
package com.lorvoria.editlive.common;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class TriStateCheckBoxTest {

	/** The states that listeners are told of, one per action event, for a click from the given state. */
	private static List click(final int state) throws Exception {
		final List told = new ArrayList();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				final TriStateCheckBox box = new TriStateCheckBox();
				box.setState(state);
				box.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Reading the state inside the listener records it after the click has
						// changed it, with one entry per action event.
						told.add(new Integer(box.getState()));
					}
				});
				box.doClick();
			}
		});
		return told;
	}

	@Test
	public void aClickTellsListenersOnceOfTheNewState() throws Exception {
		// Comparing the list's string form checks both how many events came and their value.
		assertEquals("[2]", click(0).toString());
		assertEquals("[0]", click(1).toString());
	}
}
