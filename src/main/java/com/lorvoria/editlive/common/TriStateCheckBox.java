/*
 * Check box with a third, mixed state. The outer class keeps state (0 off, 1 mixed, 2 on). A
 * custom model reports itself armed and pressed while mixed, so the box draws the pressed look,
 * and selection changes made through the model write state back as 0 or 2.
 */
package com.lorvoria.editlive.common;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

public class TriStateCheckBox extends JCheckBox {

    /**
     * Holds its owner so it can read and write the private state field; each constructor installs
     * one instance per check box.
     */
    static class TriStateButtonModel extends JToggleButton.ToggleButtonModel {

        private final TriStateCheckBox checkBox;

        TriStateButtonModel(TriStateCheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public boolean isArmed() {
            return super.isArmed() || checkBox.state == 1;
        }

        public boolean isPressed() {
            return super.isPressed() || checkBox.state == 1;
        }

        public void setPressed(boolean b) {
            boolean wasMixed = checkBox.state == 1;
            super.setPressed(b);
            // While mixed, isArmed is always true, so the armed flag is never set and super leaves
            // the mixed state on release without an action event: it is fired here, once.
            if (wasMixed && checkBox.state != 1) {
                // fire an action event carrying the current event's modifiers
                int modifiers = 0;
                AWTEvent currentEvent = EventQueue.getCurrentEvent();
                if (currentEvent instanceof InputEvent) {
                    modifiers = ((InputEvent)currentEvent).getModifiers();
                } else if (currentEvent instanceof ActionEvent) {
                    modifiers = ((ActionEvent)currentEvent).getModifiers();
                }
                fireActionPerformed(new ActionEvent(this,
                                                    ActionEvent.ACTION_PERFORMED,
                                                    getActionCommand(),
                                                    EventQueue.getMostRecentEventTime(),
                                                    modifiers));
            }
        }

        /**
         * A click on a mixed box arrives here with false, because mixed counts as selected and the
         * toggle inverts it. That click therefore leaves the box unchecked (0).
         */
        public void setSelected(boolean b) {
            if (b) {
                checkBox.state = 2;
            } else {
                checkBox.state = 0;
            }
            super.setSelected(b);
        }
    }

    // 0 = not selected, 1 = mixed, 2 = selected
    private int state = 0;

    public TriStateCheckBox() {
        setModel(new TriStateButtonModel(this));
    }

    public TriStateCheckBox(String text) {
        super(text);
        setModel(new TriStateButtonModel(this));
    }

    /**
     * super.setSelected runs first because it reaches the model, which overwrites state with 0 or
     * 2; assigning state afterwards preserves 1. Mixed is stored as selected true. Values other
     * than 1 and 2 deselect the box but are still stored as given.
     */
    public void setState(int state) {
        if (state == 2 || state == 1) {
            super.setSelected(true);
        } else {
            super.setSelected(false);
        }
        this.state = state;
        repaint();
    }

    public int getState() {
        return state;
    }

    /**
     * Routes boolean selection through setState, so this path only produces 0 or 2.
     */
    public void setSelected(boolean sel) {
        if (sel) {
            setState(2);
        } else {
            setState(0);
        }
    }

}
