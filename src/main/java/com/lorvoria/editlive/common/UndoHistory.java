package com.lorvoria.editlive.common;

import java.util.ArrayList;
import java.util.List;

public class UndoHistory {

    /**
     * Each list holds at most 50 items. The 51st addition drops the oldest, so the capacity is set
     * to 51.
     */
    private List undoList = new ArrayList(51);
    private List redoList = new ArrayList(51);

    /**
     * Adds an undo object and clears the redolist if instructed to do so
     * @param obj the UndoObject
     * @param clearRedoList if true clear the redo list
     */
    public void addUndo(LabeledValue obj, boolean clearRedoList) {
        if (obj == null) {
            throw new IllegalArgumentException("UndoObject must not be null.");
        }
        undoList.add(obj);
        if (undoList.size() > 50) {
            undoList.remove(0);
        }
        if (clearRedoList) {
            redoList.clear();
        }
    }

    /**
     * adds a redo object
     * @param obj the UndoObject
     */
    public void addRedo(LabeledValue obj) {
        if (obj == null) {
            throw new IllegalArgumentException("UndoObject must not be null.");
        }
        redoList.add(obj);
        if (redoList.size() > 50) {
            redoList.remove(0);
        }
    }

    /**
     * removes the next item on the redo list
     * @return the next item on the redo list
     */
    public LabeledValue redo() {
        // An empty list gives a placeholder labelled "Cannot Redo" with values 0 and 0, never
        // null. Use canRedo to tell the two cases apart.
        LabeledValue obj;
        if (redoList.size() != 0) {
            obj = (LabeledValue) redoList.remove(redoList.size() - 1);
        } else {
            obj = new LabeledValue("Cannot Redo", 0, 0);
        }
        return obj;
    }

    /**
     * removes the next item on the undo list
     * @return the next item on the undo list
     */
    public LabeledValue undo() {
        LabeledValue obj;
        if (undoList.size() != 0) {
            obj = (LabeledValue) undoList.remove(undoList.size() - 1);
        } else {
            obj = new LabeledValue("Cannot Undo", 0, 0);
        }
        return obj;
    }

    /**
     * @return true if there is something in the undo list
     */
    public boolean canUndo() {
        return undoList.size() > 0;
    }

    /**
     * @return true if there is something in the redo list
     */
    public boolean canRedo() {
        return redoList.size() > 0;
    }

    /**
     * clears the redo list
     */
    public void clearRedo() {
        this.redoList.clear();
    }

    /**
     * clears the history
     */
    public void clear() {
        undoList.clear();
        redoList.clear();
    }
}
