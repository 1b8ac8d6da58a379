/*
 * Contract for a component whose text and selection are recorded and restored by the undo and redo
 * code.
 */
package com.lorvoria.editlive.common.undo;

public interface UndoTarget {

    void restoreForUndo(UndoRecord rec);

    void restoreForRedo(UndoRecord rec);

    String getText();

    int getSelectionStart();

    int getSelectionEnd();

    void requestFocus();

    String getComponentName();
}
