/*
 * Find-and-replace dialog that searches one or more text components in turn and shows each match
 * by selecting it in the component that holds it. Find Next runs findNext, which scans the current
 * target's whole text from searchOffset. When that text has no more matches, findNext moves to the
 * next target, or wraps back to the first target and shows a not-found message. Replace and
 * Replace All act on the current selection and then call findNext. They rely on searchOffset,
 * lastFindText and the current target, all of which findNext keeps up to date. The case and
 * whole-word toggles restart the search at the top of the current target.
 */
package com.lorvoria.editlive.java2.editor.find;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindDialog extends JDialog {
    /**
     * The logger is used only when scrolling to a match fails.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.find.FindDialog");

    private JLabel findLabel = new JLabel();
    private JLabel replaceLabel = new JLabel();
    private JTextField findField = new JTextField();
    private JTextField replaceField = new JTextField();
    private JButton findNextButton = new JButton();
    private JButton replaceButton = new JButton();
    private JButton replaceAllButton = new JButton();
    private JButton cancelButton = new JButton();
    private JCheckBox matchCaseBox = new JCheckBox();
    private JCheckBox wholeWordBox = new JCheckBox();
    /**
     * These fields hold the component and document currently being searched. findNext changes them
     * as it moves through targets, and the replace and toggle methods always act on whichever
     * component is current.
     */
    private JTextComponent target;
    private Document targetDocument;
    private JTextComponent[] targets;
    /**
     * Index into targets of the component being searched. It is set back to 0 when a search runs
     * off the end of the last target.
     */
    private int targetIndex = 0;
    private boolean wholeWord = false;
    private boolean matchCase = false;
    /**
     * Position in the current target's text where the next indexOf starts. It is usually one past
     * the previous match, or the caret position after a replacement, so the next search begins
     * after the replaced text.
     */
    private int searchOffset = 0;
    /**
     * The text of the last search. findNext compares the find field with it to decide whether to
     * continue from searchOffset or start again from the top.
     */
    private String lastFindText = "";
    /**
     * One listener serves both the Escape key and the Cancel button.
     */
    private ActionListener closeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            closeDialog(e);
        }
    };
    /**
     * When false, the next search that runs out of matches skips its not-found message. findNext
     * sets this back to true each time the search wraps, so suppressing the message lasts for one
     * wrap only.
     */
    private boolean notifyNotFound = true;
    private EditorCommandHandler commandHandler;

    public FindDialog(EditorCommandHandler commandHandler, Component parent, JTextComponent aTarget) {
        this(commandHandler, parent, new JTextComponent[]{aTarget});
    }

    /**
     * targets must hold at least one component, because the first element becomes the initial
     * target and its document is read straight away.
     */
    public FindDialog(EditorCommandHandler commandHandler, Component parent, JTextComponent[] targets) {
        super(JOptionPane.getFrameForComponent(parent));

        // Make ESCAPE key close the dialog
        UIUtils.registerEscape(this, closeListener);

        this.commandHandler = commandHandler;

        targetIndex = 0;
        this.targets = targets;
        target = this.targets[targetIndex];
        targetDocument = target.getDocument();
        buildUi(parent);
    }

    /**
     * Builds the user interface for the dialog.
     */
    private void buildUi(Component parent) {
        // Configure dialog behaviour
        setTitle(Languages.getString(272));
        setResizable(false);

        // Configure components
        findLabel.setText(Languages.getString(335));
        replaceLabel.setText(Languages.getString(334));

        // Together these calls make one focus cycle: find field, replace field, match case, whole
        // word, Replace, Replace All, Find Next, Cancel, and back to the find field.
        findField.setNextFocusableComponent(replaceField);
        replaceField.setNextFocusableComponent(matchCaseBox);

        findNextButton.setNextFocusableComponent(cancelButton);
        findNextButton.setText(Languages.getString(69));
        findNextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                findNext(e);
            }
        });

        cancelButton.setNextFocusableComponent(findField);
        cancelButton.setText(Languages.getString(29));
        cancelButton.addActionListener(closeListener);

        replaceButton.setNextFocusableComponent(replaceAllButton);
        replaceButton.setText(Languages.getString(336));
        replaceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replaceCurrent(e);
            }
        });

        replaceAllButton.setNextFocusableComponent(findNextButton);
        replaceAllButton.setText(Languages.getString(337));
        replaceAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replaceAll(e);
            }
        });

        UIUtils.setPrefSize(new JComponent[]{replaceButton, replaceAllButton, findNextButton, cancelButton},
                UIUtils.BUTTON_SIZE, true, true);

        matchCaseBox.setNextFocusableComponent(wholeWordBox);
        matchCaseBox.setText(Languages.getString(110));
        matchCaseBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleMatchCase(e);
            }
        });

        wholeWordBox.setNextFocusableComponent(replaceButton);
        wholeWordBox.setText(Languages.getString(259));
        wholeWordBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleWholeWord(e);
            }
        });

        findField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                updateButtons(e);
            }
        });

        // Set initial behaviours
        findNextButton.setDefaultCapable(true);
        // The three action buttons start disabled and are enabled by updateButtons once the find
        // field holds text. Find Next is the default button, so Enter runs a search only when it
        // is enabled.
        findNextButton.setEnabled(false);
        replaceButton.setEnabled(false);
        replaceAllButton.setEnabled(false);
        getRootPane().setDefaultButton(findNextButton);

        // Layout all components
        getContentPane().setLayout(new GridBagLayout());
        // One constraints object is changed and reused for every add. GridBagLayout copies the
        // constraints at add time, so each change affects only the components added after it.
        GridBagConstraints constraints = new GridBagConstraints();

        // Find: ___text field___
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 12;
        constraints.insets.left = 20;
        constraints.insets.right = 6;
        getContentPane().add(findLabel, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.left = 0;
        constraints.insets.right = 20;
        getContentPane().add(findField, constraints);

        // Replace with: ___text field___
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets.left = 20;
        constraints.insets.right = 6;
        getContentPane().add(replaceLabel, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.left = 0;
        constraints.insets.right = 20;
        getContentPane().add(replaceField, constraints);

        // [ ] Match case
        // [ ] Whole word only
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.left = 20;
        getContentPane().add(matchCaseBox, constraints);

        constraints.insets.top = 6;
        getContentPane().add(wholeWordBox, constraints);

        // ............ [ Replace ] [ Replace All ] [ Find Next ] [ Cancel ]
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets.top = 12;
        constraints.insets.bottom = 20;
        constraints.insets.right = 0;
        getContentPane().add(replaceButton, constraints);

        constraints.insets.left = 12;
        getContentPane().add(replaceAllButton, constraints);

        getContentPane().add(findNextButton, constraints);

        // RELATIVE with weightx 1 on the last button lets that column take the extra width, and
        // the EAST anchor pushes the button row to the right.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weightx = 1.0;
        constraints.insets.right = 20;
        getContentPane().add(cancelButton, constraints);

        pack();
        setLocationRelativeTo(parent);

        assignComponentNames();
    }

    /**
     * Gives the input components fixed names, so they can be found with getName without relying on
     * their translated labels.
     */
    private void assignComponentNames() {
        findField.setName("findText");
        replaceField.setName("replaceText");
        findNextButton.setName("findNextBtn");
        replaceButton.setName("replaceBtn");
        replaceAllButton.setName("replaceAllBtn");
        cancelButton.setName("cancelBtn");
        matchCaseBox.setName("matchCaseCheckBox");
        wholeWordBox.setName("wholeWordCheckBox");
    }

    /**
     * Each call finds one match and selects it. It reads the whole document again every time, so
     * edits made since the last call are seen. If the text cannot be read, an error message is
     * shown and the search runs over an empty string.
     */
    void findNext(ActionEvent e) {
        // The find field's text is selected so that typing a new term replaces the old one.
        findField.selectAll();
        boolean searching = true;
        String searchTextLC = "";
        String findTextLC = findField.getText();

        //If we are searching for the same text just move on
        if (findTextLC.equals(lastFindText)) {
        } else {
            //When we are searching for new text reset the search offset
            searchOffset = 0;
            lastFindText = findTextLC;
            // For a new term, the caret and selection are collapsed to the start of the current
            // document only. Other targets, and the targetIndex, are left as they are.
            target.setCaretPosition(targetDocument.getStartPosition().getOffset());
            target.setSelectionStart(targetDocument.getStartPosition().getOffset());
            target.setSelectionEnd(targetDocument.getStartPosition().getOffset());
        }

        try {
            searchTextLC = targetDocument.getText(0, targetDocument.getLength());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.toString());
        }
        // Without match case, both the text and the term are lower-cased, so the offsets found in
        // the lower-cased text are used directly as selection offsets.
        if (!matchCase) {
            searchTextLC = searchTextLC.toLowerCase();
            findTextLC = findTextLC.toLowerCase();
        }
        while (searching) {
            int startIndex = searchTextLC.indexOf(findTextLC, searchOffset);
            if (startIndex != -1) {
                // For a whole-word search, the characters just before and just after the hit must
                // not be letters or digits; the start or end of the text also counts. For example,
                // with "cat catalog" and "cat", index 0 passes because a space follows it. Index 4
                // is rejected because 'a' follows it, and searchOffset becomes 5.
                if (wholeWord) {

                    if (startIndex == 0 || !Character.isLetterOrDigit(searchTextLC.charAt(startIndex - 1))) {
                        if ((startIndex + findTextLC.length()) < searchTextLC.length()) {
                            if (!Character.isLetterOrDigit(searchTextLC.charAt(startIndex + findTextLC.length()))) {
                                highlightMatch(findTextLC, startIndex);
                                // Moving past a hit by one character, not by the length of the
                                // term, lets overlapping matches be found. For example, "aa" is
                                // found at 0 and then at 1 in "aaa".
                                searchOffset = startIndex + 1;
                                searching = false;
                            } else {
                                searchOffset = startIndex + 1;
                            }
                        } else {
                            highlightMatch(findTextLC, startIndex);
                            searchOffset = startIndex + 1;
                            searching = false;
                        }
                    } else {
                        searchOffset = startIndex + 1;
                    }
                } else {
                    highlightMatch(findTextLC, startIndex);
                    searchOffset = startIndex + 1;
                    searching = false;
                }
            } else {
                // When no hit remains, the search moves on to the next target and starts at its
                // offset 0. findTextLC was already lower-cased above, so only the new text needs
                // lower-casing.
                if ((targetIndex + 1) < targets.length) {
                    targetIndex++;
                    target = targets[targetIndex];
                    targetDocument = target.getDocument();
                    try {
                        searchTextLC = targetDocument.getText(0, targetDocument.getLength());
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, ex.toString());
                    }
                    if (!matchCase)
                        searchTextLC = searchTextLC.toLowerCase();
                    searchOffset = 0;
                } else {
                    // After the last target, the search state returns to the first target at
                    // offset 0, so the next Find Next starts over.
                    searching = false;
                    searchOffset = 0;
                    targetIndex = 0;
                    target = targets[targetIndex];
                    targetDocument = target.getDocument();
                    if (notifyNotFound) {
                        JOptionPane.showMessageDialog(this,
                                Languages.getString(64),
                                "EditLive! for Java", JOptionPane.INFORMATION_MESSAGE);
                    }
                    notifyNotFound = true;
                }
            }
        }
    }

    /**
     * findTextLC is passed only for its length. The selection covers startIndex up to startIndex
     * plus that length in the target.
     */
    private void highlightMatch(String findTextLC, int startIndex) {
        target.setSelectionStart(startIndex);
        target.setSelectionEnd(startIndex + findTextLC.length());
        try {
            Rectangle r = target.modelToView(startIndex);
            target.scrollRectToVisible(r);
            // also scroll the parent so the match is shown
            JComponent viewport = (JComponent) target.getParent();
            if (viewport != null) {
                viewport.scrollRectToVisible(SwingUtilities.convertRectangle(target, r, viewport));
            }
        } catch (BadLocationException ble) {
            log.warn("Failed to scroll to show found text.", ble);
        }
        target.repaint();
    }

    /**
     * Sends an editor event of type 199 to the command handler, carrying the target's full text.
     */
    private void notifyFound() {
        commandHandler.dispatchEvent(new EditorEvent(target, 199, target.getText(), 0));
    }

    /**
     * Replaces the selection only if it still equals the find text, compared ignoring case;
     * otherwise this call only searches. The event is sent only when the call came with an event.
     * Afterwards findNext is always called, so the next match is selected.
     */
    void replaceCurrent(ActionEvent e) {
        if (target.getSelectedText() != null) {
            if (target.getSelectedText().equalsIgnoreCase(findField.getText())) {
                if (e != null) {
                    notifyFound();
                }
                target.replaceSelection(replaceField.getText());
                // Continuing from the caret, which sits after the inserted text, means the search
                // does not match inside the replacement. For example, replacing "a" with "aa"
                // still ends.
                searchOffset = target.getCaretPosition();
            }
        }
        findNext(new ActionEvent(this, 0, ""));
    }

    /**
     * Sends the event once, selects a first match if the current selection is not one, and then
     * replaces matches one by one. The loop ends when findNext leaves no matching selection. If
     * the first search finds nothing, the not-found message is still shown.
     */
    void replaceAll(ActionEvent e) {
        notifyFound();

        if (target.getSelectedText() == null || !target.getSelectedText().equalsIgnoreCase(findField.getText())) {
            findNext(null);
        }

        while (target.getSelectedText() != null
                && target.getSelectedText().equalsIgnoreCase(findField.getText())) {
            // The not-found message is suppressed only once the loop is running, so the final
            // search that ends Replace All does not report a failure. findNext then sets the flag
            // back to true.
            notifyNotFound = false;
            target.replaceSelection(replaceField.getText());
            searchOffset = target.getCaretPosition();
            findNext(null);
        }
    }

    void closeDialog(ActionEvent e) {
        setVisible(false);
        dispose();
    }

    /**
     * Each toggle flips its flag, then collapses the caret to 0 and resets searchOffset in the
     * current target. Without this, the next search would continue from a position found under the
     * other rule.
     */
    void toggleWholeWord(ActionEvent e) {
        wholeWord = !wholeWord;
        searchOffset = 0;
        target.setCaretPosition(0);
        target.setSelectionStart(0);
        target.setSelectionEnd(0);
    }

    void toggleMatchCase(ActionEvent e) {
        matchCase = !matchCase;
        searchOffset = 0;
        target.setCaretPosition(0);
        target.setSelectionStart(0);
        target.setSelectionEnd(0);
    }

    /**
     * This runs on every caret change in the find field, which includes each edit. It enables the
     * three action buttons only while the field is not empty.
     */
    void updateButtons(CaretEvent e) {
        boolean enabled = !findField.getText().equalsIgnoreCase("");
        findNextButton.setEnabled(enabled);
        replaceButton.setEnabled(enabled);
        replaceAllButton.setEnabled(enabled);
    }
}
