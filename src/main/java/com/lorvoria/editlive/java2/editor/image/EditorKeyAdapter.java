/*
 * Forwards every key press it receives to the server image dialog's handleTableKey method, with no
 * filtering of its own.
 */
package com.lorvoria.editlive.java2.editor.image;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EditorKeyAdapter extends KeyAdapter {

    ServerImageDialog handler;

    EditorKeyAdapter(ServerImageDialog handler) {
        super();
        this.handler = handler;
    }

    public void keyPressed(KeyEvent evt) {
        handler.handleTableKey(evt);
    }


}
