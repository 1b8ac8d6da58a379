/*
 * Combo UI for lookup combos that replaces the standard popup with a SizedComboPopup given a
 * single-cell GridLayout, and exposes the combo through cmb so the popup can read its width.
 */
package com.lorvoria.editlive.java2.editor;

import java.awt.GridLayout;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

class PopupComboBoxUI extends BasicComboBoxUI
{
    final LookupComboBox cmb;
    private final EditorToolbar toolbar;

    PopupComboBoxUI(EditorToolbar toolbar, LookupComboBox cmb)
    {
        this.toolbar = toolbar;
        this.cmb = cmb;
    }

    protected ComboPopup createPopup()
    {
        BasicComboPopup popup = new SizedComboPopup(this, comboBox);
        popup.setLayout(new GridLayout());

        return popup;
    }
}
