/*
 * Combo box model that keeps a prompt entry at index 0 whenever no real item is selected.
 * Selecting null or the prompt inserts it if absent and selects it, while selecting any other item
 * selects that item and then takes the prompt out of the list. The array and Vector constructors
 * prepend the prompt themselves, and the empty constructor gets it from setSelectedItem.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views.combo;

import com.lorvoria.editlive.languages.Languages;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class PlaceholderComboBoxModel extends DefaultComboBoxModel {
    public static final String PLACEHOLDER_TEXT = Languages.getString(868);
    /**
     * True exactly while the prompt sits in the list, so it is inserted or removed at most once
     * per change.
     */
    private boolean placeholderShown = false;

    public PlaceholderComboBoxModel() {
        super();
        setSelectedItem(null);
    }

    public PlaceholderComboBoxModel(Object[] items) {
        super(items);
        insertElementAt(PLACEHOLDER_TEXT, 0);
        placeholderShown = true;
        setSelectedItem(null);
    }

    public PlaceholderComboBoxModel(Vector v) {
        super(v);
        insertElementAt(PLACEHOLDER_TEXT, 0);
        placeholderShown = true;
        setSelectedItem(null);
    }

    public void setSelectedItem(Object anObject) {
        // Compared by reference, so an equal but separate string counts as an ordinary item.
        if (anObject == null || anObject == PLACEHOLDER_TEXT) {
            if (!placeholderShown) {
                insertElementAt(PLACEHOLDER_TEXT, 0);
                placeholderShown = true;
            }
            super.setSelectedItem(PLACEHOLDER_TEXT);
        } else {
            super.setSelectedItem(anObject);
            if (placeholderShown) {
                // cleared first so a re-entrant selection does not remove it twice
                placeholderShown = false;
                removeElement(PLACEHOLDER_TEXT);
            }
        }
    }

    public Object getSelectedItem() {
        Object res = super.getSelectedItem();
        return res == PLACEHOLDER_TEXT ? PLACEHOLDER_TEXT : res;
    }
}
