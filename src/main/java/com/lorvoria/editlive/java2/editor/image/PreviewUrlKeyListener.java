/*
 * Forwards every key press in the image dialog's URL field to ServerImageDialog.handleUrlKey,
 * which tracks edits and loads previews.
 */
package com.lorvoria.editlive.java2.editor.image;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PreviewUrlKeyListener extends KeyAdapter {
    private final ServerImageDialog dialog;

    PreviewUrlKeyListener(ServerImageDialog dialog) {
        this.dialog = dialog;
    }

    public void keyPressed(KeyEvent event) {
        dialog.handleUrlKey(event);
    }

}
