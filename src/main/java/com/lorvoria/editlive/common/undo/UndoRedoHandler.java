package com.lorvoria.editlive.common.undo;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.LabeledValue;
import com.lorvoria.editlive.common.UndoHistory;

import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class will handle undo redo capabilities.
 * A stack is used to represent the undo records.
<p>
 * Undo records are stored for each undo source
 * when an edit is made.
<p>
 * When an undo is made the current state is recorded
 * on the redo stack so that it can be redone.
 */
public class UndoRedoHandler {
    private static final Log log = LogFactory.getLog(UndoRedoHandler.class);

    private EditorCommandHandler commandHandler;

    private UndoHistory undoStack = new UndoHistory();

    private ViewCallback viewCallback;

    private boolean inGroup = false;
    private String savedText;

    private int savedCaretStart;
    private int savedCaretEnd;

    public UndoRedoHandler(EditorCommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    public void setViewCallback(ViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public ViewCallback getViewCallback() {
        return this.viewCallback;
    }

    /**
     * With no callback registered, every undo and redo goes ahead.
     */
    protected boolean isApprovedByView(Object[] userArgs) {
        if (this.viewCallback != null) {
            return this.viewCallback.approve(userArgs);
        } else {
            log.debug("No view callback registered.");

            return true; //no callback? then technically this is always approved
        }
    }

    /**
     * Returns null when the command handler has no XML document, and records then hold null.
     */
    protected Document getDocument() {
        // If commandHandler.getXmlDocument() returns null
        // there is no document to record.
        Document doc = null;
        if(commandHandler.getXmlDocument() != null) {
            doc = commandHandler.getXmlDocument().getDocument();
        }
        return doc;
    }

    /**
     *
     * @param source - name of the component that was edited
     * @param setText - the component's text to restore on undo
     */
    public void recordEdit(String source, String setText, int start, int end) {
        UndoRecord undoRec =  new UndoRecord(source, commandHandler.getUserArgs(), setText, getDocument(), start, end);
        undoStack.addUndo(undoRec, true);

        // Listeners are notified after every recorded edit.
        commandHandler.dispatchEvent(new EditorEvent(this, 230, null, -1));
    }

    /**
     * Captures the target's current state on the redo stack before an undo overwrites it.
     */
    protected void recordUndo(UndoTarget undoTarget) {
        UndoRecord undoRec =  new UndoRecord(undoTarget.getComponentName(), commandHandler.getUserArgs(), undoTarget.getText(), getDocument(), undoTarget.getSelectionStart(), undoTarget.getSelectionEnd());
        undoStack.addRedo(undoRec);
    }

    /**
     * Pops the last undo record, saves the current state for redo, then restores the record. A
     * veto pushes the record back and returns.
     */
    public void undo() {
        LabeledValue val = undoStack.undo();

        if(val instanceof UndoRecord) {
            UndoRecord ur = (UndoRecord)val;

            // A record labelled "Cannot Undo" restores nothing, but states are still refreshed
            // below.
            if((ur.getLabel() != null) && (ur.getLabel().equals("Cannot Undo"))) {
                //ignore undoing if we have encountered the null undo record
            } else {
                boolean approved = isApprovedByView(ur.getArgs());
                if (approved) {  //where it is approved only
                    if (ur.getComponentName() != null) {
                        String componentName = ur.getComponentName();

                        // The current state must go to redo before restoreForUndo replaces it, or
                        // redo has nothing to return to.
                        recordUndo(commandHandler.getTool(componentName));
                    }

                    // The document is only set back when offline and an XML document holder
                    // exists.
                    if (commandHandler.isOffline()) {
                        if(commandHandler.getXmlDocument() != null) {
                            commandHandler.getXmlDocument().setDocument(ur.getDocument());
                        }
                    }
                    UndoTarget undoTarget = commandHandler.getTool(ur.getComponentName());
                    undoTarget.restoreForUndo(ur);
                    undoTarget.requestFocus();

                } else {
                    //set back the same undo record
                    undoStack.addUndo(ur, false);
                    // Vetoed: the record is back on the undo stack, and updateStates is skipped
                    // because nothing changed.
                    return;
                }
            }
        } else {
            log.error("Invalid undo object.");
        }

        updateStates();
    }

    /**
     * Mirror of undo: pops a redo record, pushes the current state as undo, then restores. A veto
     * pushes the record back onto redo.
     */
    public void redo() {
        LabeledValue lv = undoStack.redo();

        if(lv instanceof UndoRecord) {
            UndoRecord ur = (UndoRecord)lv;

            if((ur.getLabel() != null) && (ur.getLabel().equals("Cannot Redo"))) {
                //ignore redoing if we have encountered the null redo record
            } else {
                boolean approved = isApprovedByView(ur.getArgs());
                if (approved) {
                    String name = ur.getComponentName();
                    UndoTarget undoTarget = commandHandler.getTool(name);

                    // The current state must be saved as undo before restoreForRedo replaces it.
                    UndoRecord undoRec = new UndoRecord(name, commandHandler.getUserArgs(), undoTarget.getText(), getDocument(), undoTarget.getSelectionStart(), undoTarget.getSelectionEnd());
                    undoStack.addUndo(undoRec, false);

                    commandHandler.setAllowNull(true);
                    if (commandHandler.isOffline()) {
                        if(commandHandler.getXmlDocument() != null) {
                            commandHandler.getXmlDocument().setDocument(ur.getDocument());
                        }
                    }

                    undoTarget.restoreForRedo(ur);
                    updateStates();

                } else {
                    log.debug("Aborting redo.");
                    // Vetoed: put back on the redo stack and return without refreshing states.
                    undoStack.addRedo(ur);
                    return;
                }
            }
        } else {
            log.error("Invalid redo object.");
        }
        updateStates();
    }

    /**
     * Updates whether undo and redo are enabled or not.
     */
    public void updateStates() {
        // Undo stays enabled during a group even with an empty stack, since endGroup will record
        // one. The first event carries the undo state and the second the redo state, each as the
        // string "true" or "false".
        if(undoStack.canUndo() || this.inGroup)
            commandHandler.dispatchEvent(new EditorEvent(this, 1, "" + true, 0));
        else
            commandHandler.dispatchEvent(new EditorEvent(this, 1, "" + false, 0));

        if(undoStack.canRedo())
            commandHandler.dispatchEvent(new EditorEvent(this, 0, "" + true, 0));
        else
            commandHandler.dispatchEvent(new EditorEvent(this, 0, "" + false, 0));
    }

    /**
     * Clears the redo history.
     */
    public void clearHistory() {
        undoStack.clearRedo();
    }

    /**
     * Clears all the undo history.
     */
    public void pruneRedo() {
        undoStack.clear();
    }

    //the functions below support grouping edits between beginGroup() and endGroup() into one undo
    public void saveCaret(String newText, int newCaretStart, int newCaretEnd) {
        savedText = newText;
        savedCaretStart = newCaretStart;
        savedCaretEnd = newCaretEnd;

    }

    /**
     * Starts a group of edits that will be undone as one.
     */
    public void beginGroup() {
        // Only the first call clears redo history and refreshes states. Repeated calls while
        // already in a group leave the history alone.
        if(!inGroup) {
            clearHistory();
            updateStates();
        }
        inGroup = true;
        commandHandler.setAllowNull(true);
    }

    /**
     * Ends the group, recording the saved state as a single undo record.
     *
     * @param comName   name of the component the group applies to
     * @param component component whose current state is saved afterwards
     */
    public void endGroup(String comName, JTextComponent component) {
        // Outside a group this does nothing. One call closes the group however many beginGroup
        // calls came before.
        if (inGroup) {
            inGroup = false;
            recordEdit(comName, savedText, savedCaretStart, savedCaretEnd);
            updateStates();
            // The component's state after the group becomes the undo point for the next group.
            saveCaret(component.getText(), component.getSelectionStart(), component.getSelectionEnd());
        }
    }
}
