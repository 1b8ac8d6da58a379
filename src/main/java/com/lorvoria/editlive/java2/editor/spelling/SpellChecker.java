/*
 * Spell-checks text components against a shared word list plus the user's own words, asking about
 * each unknown word in a modal dialog. The constructor builds the engine off the calling code
 * through the state holder's executor, then calls back on the event thread. A check runs
 * checkSpelling, and the engine calls spellingError synchronously for each unknown word. The
 * current and tokenizer fields carry the component and word position from one to the other.
 * checkSpelling may only be called after the callback has run, since the engine is set only by the
 * loading task.
 */
package com.lorvoria.editlive.java2.editor.spelling;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.DocumentWordTokenizer;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the spelling of text components against the system word list and the user's own
 * dictionary, asking about each unknown word in a modal dialog. The word list is loaded in the
 * background; the callback runs on the event thread once the checker is ready.
 */
public class SpellChecker implements SpellCheckListener {

	private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.spelling.SpellChecker");

	/**
	 * The word list is read from this file as UTF-8 by loadDictionary.
	 */
	private static final String WORD_LIST = "/usr/share/dict/words";

	/** Loaded once and shared by every checker. */
	private static SpellDictionary dictionary;

	/**
	 * Called on the event thread only after the engine is built, custom words are added and this
	 * checker is its listener; when the word list fails to load it is never called.
	 */
	public interface SpellCheckCallback {
		public void spellCheckerReady(SpellChecker spellChecker);
	}

	private Component owner;
	private EditorCommandHandler commandHandler;
	/**
	 * Assigned by the loading task, so it stays null until the callback has been scheduled.
	 */
	private com.swabunga.spell.event.SpellChecker engine;
	/**
	 * Set by checkSpelling for each component so that spellingError can select the unknown word in
	 * it through the tokenizer's word positions.
	 */
	private JTextComponent current;
	private DocumentWordTokenizer tokenizer;

	public SpellChecker(
		Component owner,
		EditorCommandHandler commandHandler,
		final SpellCheckCallback callback)
	{
		this.owner = owner;
		this.commandHandler = commandHandler;

		// The loading runs as a task given to the state holder's executor, so the constructor
		// returns before the engine exists.
		commandHandler.getStateHolder().acquire().execute(new Runnable() {
			public void run() {
				try {
					engine = new com.swabunga.spell.event.SpellChecker(loadDictionary());
				} catch (IOException ex) {
					log.error("Failed to load the word list " + WORD_LIST + ".", ex);
					// The error dialog is shown through invokeLater because Swing components
					// belong to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(SpellChecker.this.owner,
								Languages.getString(314), Languages.getString(864),
								JOptionPane.ERROR_MESSAGE);
						}
					});
					// Returning here skips the custom words, the listener and the callback.
					return;
				}
				// The user's own words go into the engine's user dictionary.
				Vector words = SpellChecker.this.commandHandler.getCustomDictionaryWords();
				for (int i = 0; i < words.size(); i++) {
					engine.addToDictionary((String)words.get(i));
				}
				// Registered before the callback so that spellingError gets the events of the very
				// first check.
				engine.addSpellCheckListener(SpellChecker.this);

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						callback.spellCheckerReady(SpellChecker.this);
					}
				});
			}
		});
	}

	/**
	 * Synchronized so that checkers loading at once share a single read of the file; if reading
	 * throws, dictionary stays null and the next checker tries again.
	 */
	private static synchronized SpellDictionary loadDictionary() throws IOException {
		if (dictionary == null) {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(WORD_LIST), "UTF-8");
			try {
				dictionary = new SpellDictionaryHashMap(reader);
			} finally {
				// Closed in finally so that a failed parse does not leave the file open.
				reader.close();
			}
		}
		return dictionary;
	}

	/**
	 * Checks each component in turn, selecting each unknown word while the dialog asks about it.
	 * Cancel stops the whole check; otherwise a message says when it is complete.
	 */
	public void checkSpelling(JTextComponent[] components) {
		for (int i = 0; i < components.length; i++) {
			current = components[i];
			tokenizer = new DocumentWordTokenizer(current.getDocument());
			// Cancel ends the whole run: the remaining components are not checked and the
			// completion message is not shown.
			if (engine.checkSpelling(tokenizer) == com.swabunga.spell.event.SpellChecker.SPELLCHECK_CANCEL) {
				return;
			}
		}
		JOptionPane.showMessageDialog(owner, Languages.getString(1156), Languages.getString(231),
			JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Called by the engine for each unknown word. The dialog is modal, so the chosen action is set
	 * on the event before the engine goes on.
	 */
	public void spellingError(final SpellCheckEvent event) {
		final String word = event.getInvalidWord();
		// Selecting the word in the component lets the user see it in context while the modal
		// dialog is open.
		current.select(tokenizer.getCurrentWordPosition(), tokenizer.getCurrentWordEnd());

		final JDialog dialog = new JDialog(
			JOptionPane.getFrameForComponent(owner), Languages.getString(231), true);

		Vector suggestions = new Vector();
		List words = event.getSuggestions();
		for (int i = 0; i < words.size(); i++) {
			// The engine's suggestions are Word objects; only their text is listed.
			suggestions.add(((Word)words.get(i)).getWord());
		}
		final JList suggestionList = new JList(suggestions);
		suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		suggestionList.setVisibleRowCount(6);

		JButton change = new JButton(Languages.getString(1152));
		JButton ignore = new JButton(Languages.getString(1153));
		JButton ignoreAll = new JButton(Languages.getString(1154));
		JButton add = new JButton(Languages.getString(1155));
		JButton cancel = new JButton(Languages.getString(29));

		final ActionListener changeAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The false flag replaces only this occurrence, not every later one.
				event.replaceWord((String)suggestionList.getSelectedValue(), false);
				dialog.dispose();
			}
		};
		change.addActionListener(changeAction);
		ignore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				event.ignoreWord(false);
				dialog.dispose();
			}
		});
		ignoreAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The true flag ignores the word for the rest of the check, unlike Ignore above.
				event.ignoreWord(true);
				dialog.dispose();
			}
		});
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The word is added to the engine for this session and given to the command
				// handler, the source from which the constructor loads custom words.
				event.addToDictionary(word);
				commandHandler.addCustomDictionaryWord(word);
				dialog.dispose();
			}
		});
		ActionListener cancelAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				event.cancel();
				dialog.dispose();
			}
		};
		cancel.addActionListener(cancelAction);
		// Escape acts as Cancel.
		UIUtils.registerEscape(dialog, cancelAction);

		suggestionList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click only counts with a suggestion selected, so Change never passes a
				// null replacement.
				if (e.getClickCount() == 2 && suggestionList.getSelectedValue() != null) {
					changeAction.actionPerformed(null);
				}
			}
		});
		// Change needs a suggestion; with none, Ignore is the default button.
		if (suggestions.size() > 0) {
			suggestionList.setSelectedIndex(0);
		} else {
			change.setEnabled(false);
		}

		JPanel fields = new JPanel(new BorderLayout(4, 4));
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(new JLabel(Languages.getString(1150)), BorderLayout.NORTH);
		JLabel wordLabel = new JLabel(word);
		wordLabel.setFont(wordLabel.getFont().deriveFont(java.awt.Font.BOLD));
		top.add(wordLabel, BorderLayout.CENTER);
		top.add(new JLabel(Languages.getString(1151)), BorderLayout.SOUTH);
		fields.add(top, BorderLayout.NORTH);
		fields.add(new JScrollPane(suggestionList), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
		buttons.add(change);
		buttons.add(ignore);
		buttons.add(ignoreAll);
		buttons.add(add);
		buttons.add(cancel);
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);

		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(fields, BorderLayout.CENTER);
		content.add(east, BorderLayout.EAST);
		dialog.setContentPane(content);

		// Enter presses Change when suggestions exist, otherwise Ignore.
		dialog.getRootPane().setDefaultButton(change.isEnabled() ? change : ignore);
		dialog.pack();
		UIUtils.positionDialog(dialog);
		// The dialog is modal, so this call blocks until a button disposes it or the window is
		// closed.
		dialog.show();
		// Closing the window counts as Cancel.
		if (event.getAction() == SpellCheckEvent.INITIAL) {
			event.cancel();
		}
	}

}
