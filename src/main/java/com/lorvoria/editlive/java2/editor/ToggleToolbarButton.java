/*
 * Toggle button whose setSelected also paints the border when selected and hides it when not, so
 * the selection stays visible.
 */
package com.lorvoria.editlive.java2.editor;

import javax.swing.JToggleButton;

class ToggleToolbarButton extends JToggleButton
{
    private final EditorToolbar toolbar;

    ToggleToolbarButton(EditorToolbar toolbar)
    {
        this.toolbar = toolbar;
    }

    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        setBorderPainted(selected);
    }

}
