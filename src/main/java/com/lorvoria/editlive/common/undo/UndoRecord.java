/*
 * Snapshot for one undo or redo step. It passes the text to restore and a start and end position
 * to LabeledValue, and adds the component name, the caller's argument array and a DOM Document.
 */
package com.lorvoria.editlive.common.undo;

import com.lorvoria.editlive.common.LabeledValue;

import org.w3c.dom.Document;

public class UndoRecord extends LabeledValue {
    private Document document;
    private String componentName;

    private Object[] args;

    public UndoRecord(String componentName, Object[] args, String setText, Document doc, int start, int end) {
        super(setText, start, end);
        this.document = doc;
        this.componentName = componentName;
        // The array is stored as given, not copied.
        this.args = args;
    }

    public Document getDocument() {
        return document;
    }

    public String getComponentName() {
        return componentName;
    }

    public Object[] getArgs() {
        return args;
    }
}
