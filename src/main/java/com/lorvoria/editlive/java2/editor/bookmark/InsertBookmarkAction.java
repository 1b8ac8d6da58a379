/*
 * Works out the bookmark name and text range to offer, then opens the bookmark dialog. showDialog
 * scans character attributes forward and then backward from the start of the current selection.
 * The range grows while each position carries an A attribute whose name equals the first name
 * found. A range found this way replaces the selection; otherwise the original selection comes
 * back, and an empty selection is widened to the word at the caret. The dialog reads that
 * selection from the pane, so the order of these steps decides where the bookmark goes.
 */
package com.lorvoria.editlive.java2.editor.bookmark;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.text.SimpleAttributeSet;

public class InsertBookmarkAction {

  /**
   * Not instantiated; showDialog is used statically.
   */
  private InsertBookmarkAction() {
  }

  public static void showDialog(HtmlEditorPane editorPane) {
    // The original bounds are kept because moving the caret below collapses the selection, and
    // they are restored when no anchor is found.
    int oldStart = editorPane.getSelectionStart();
    int oldEnd = editorPane.getSelectionEnd();

    SimpleAttributeSet set;
    String name = "";
    int start, end = 0;
    String text;

    text = editorPane.getSelectedText();

    // Collapsing the selection to its start lets getCharacterAttributes report the attributes at
    // that one position.
    editorPane.setCaretPosition(oldStart);

    SimpleAttributeSet caretAttrs = new SimpleAttributeSet(editorPane.getCharacterAttributes());
    Enumeration keys = caretAttrs.getAttributeNames();

    start = editorPane.getCaretPosition();
    boolean preEqualsPost = false;
    // Forward scan: at each position where the A attribute carries the tracked name, start moves
    // one past the old position and the caret follows; the first position without it becomes end.
    while (!preEqualsPost) {
      int old = start;
      caretAttrs = new SimpleAttributeSet(editorPane.getCharacterAttributes());
      keys = caretAttrs.getAttributeNames();

      while (keys.hasMoreElements()) {
        Object keyAt = keys.nextElement();
        Object valueAt = caretAttrs.getAttribute(keyAt);

        if (keyAt.toString().equalsIgnoreCase("a")) {
          set = (SimpleAttributeSet)valueAt;

          Enumeration keys2 = set.getAttributeNames();
          while (keys2.hasMoreElements()) {
            Object keyAt2 = keys2.nextElement();

            if (keyAt2.toString().equalsIgnoreCase("name")) {
              // The first name attribute met fixes the bookmark name for both scans, so anchors
              // with another name never extend the range.
              if (name.equals("")) {
                name = set.getAttribute(keyAt2).toString();
              }
              if (set.getAttribute(keyAt2).toString().equals(name)) {
                start = old + 1;
              }
            }
          }
        }
      }

      // No match at this position, so the scan stops and this position is the end of the range.
      if (start == old) {
        preEqualsPost = true;
        end = start;
      }
      else {
        editorPane.setCaretPosition(start);
        preEqualsPost = false;
        continue;
      }
    }

    // The caret goes back to the original start so the backward scan begins where the forward one
    // did.
    editorPane.setCaretPosition(oldStart);

    caretAttrs = new SimpleAttributeSet(editorPane.getCharacterAttributes());
    keys = caretAttrs.getAttributeNames();

    start = editorPane.getCaretPosition();
    preEqualsPost = false;
    // Backward scan: it steps down one position at a time while the name still matches.
    while (!preEqualsPost) {
      int old = start;
      caretAttrs = new SimpleAttributeSet(editorPane.getCharacterAttributes());
      keys = caretAttrs.getAttributeNames();

      while (keys.hasMoreElements()) {
        Object keyAt = keys.nextElement();
        Object valueAt = caretAttrs.getAttribute(keyAt);

        if (keyAt.toString().equalsIgnoreCase("a")) {
          set = (SimpleAttributeSet)valueAt;

          Enumeration keys2 = set.getAttributeNames();
          while (keys2.hasMoreElements()) {
            Object keyAt2 = keys2.nextElement();

            if (keyAt2.toString().equalsIgnoreCase("name")) {
              if (name.equals("")) {
                name = set.getAttribute(keyAt2).toString();
              }
              if (set.getAttribute(keyAt2).toString().equals(name)) {
                start = old - 1;
              }
            }
          }
        }
      }

      // A negative start means the scan ran past position 0. Otherwise start ends one before the
      // first matching position, which is why the selection below adds one.
      if (start == old || start < 0) {
        preEqualsPost = true;
      }
      else {
        editorPane.setCaretPosition(start);
        preEqualsPost = false;
        continue;
      }
    }


    // For example, with matching attributes read at 6, 7 and 8 and the selection starting at 6,
    // the forward scan stops at 9 and the backward scan at 5, so 6 to 9 is selected. When nothing
    // matched, both scans stop at once with start equal to end.
    if (start != end) {
      editorPane.setSelectionStart(start + 1);
      editorPane.setSelectionEnd(end);
      text = editorPane.getSelectedText();
    }
    else {
      editorPane.setSelectionStart(oldStart);
      editorPane.setSelectionEnd(oldEnd);
      text = editorPane.getSelectedText();
    }

    // This runs only when nothing is selected: the word at the caret is selected.
    if (text == null) {
      if (editorPane.getSelectionStart() == editorPane.getSelectionEnd()) {
        // Running SelectWordAction with the pane as source turns the caret into a word selection
        // when it finds one, so the dialog takes its selection branch instead of inserting at the
        // caret.
        new LorvoriaEditorKit.SelectWordAction().
            actionPerformed(new ActionEvent(editorPane, 1, "selectWordAction"));
        int start_debug = editorPane.getSelectionStart();
        int end_debug = editorPane.getSelectionEnd();
      }
      text = editorPane.getSelectedText();
    }

    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument)editorPane.getDocument();
    // Only the name goes to the dialog; the range reaches it through the pane's current selection.
    InsertBookmarkDialog dialog = new InsertBookmarkDialog(editorPane, doc, name);

    dialog.setVisible(true);
    // The dialog is modal, so focus returns to the pane only after it has closed.
    editorPane.requestFocus();
   }
}
