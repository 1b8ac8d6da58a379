/*
 * Combo popup that resizes itself to its widest item each time it opens. show installs a fresh
 * BasicPopupMenuUI and sets the preferred size before handing over to the standard show.
 */
package com.lorvoria.editlive.java2.editor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicPopupMenuUI;

class SizedComboPopup extends BasicComboPopup
{
    private final PopupComboBoxUI ui;

    SizedComboPopup(PopupComboBoxUI ui, JComboBox cmb)
    {
        super(cmb);

        this.ui = ui;
    }

    public void show()
    {
        setUI(new BasicPopupMenuUI());

        Font font = comboBox.getFont();
        FontMetrics metrics = comboBox.getToolkit().getFontMetrics(font);

        int maxWidth = 0;

        for (int i = 0; i < comboBox.getItemCount(); i++)
        {
            maxWidth = Math.max(maxWidth, metrics.stringWidth(comboBox.getItemAt(i).toString()));
        }

        // Example: a widest item 80 pixels wide gives 124 here, and in a 100-pixel combo the popup
        // is 124 wide; the height follows the list's preferred height.
        maxWidth += 44;

        int cmbWidth = ui.cmb.getWidth();
        maxWidth = Math.max(maxWidth, cmbWidth);

        setPreferredSize(new Dimension(maxWidth, (int)list.getPreferredSize().getHeight()));
        super.show();
    }
}
