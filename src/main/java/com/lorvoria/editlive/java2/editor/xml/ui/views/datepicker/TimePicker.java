/*
 * Time entry panel with two CardLayout cards: "valid" holds two-digit hour, minute and second
 * fields beside an ArrowPanel, and "invalid" holds one free-text field for text that did not
 * parse. Every document change in any field runs commitFields, which joins the fields or takes the
 * free text and tries three time formats. On success it stores the result in the calendar,
 * notifies change listeners and shows the valid card; on failure it switches to the invalid card.
 * Arrow events roll whichever digit field last gained focus, and updateFields writes the calendar
 * back into the digit fields with listeners detached so those writes cause no commits.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views.datepicker;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.java2.editor.arrow.ArrowEvent;
import com.lorvoria.editlive.java2.editor.arrow.ArrowListener;
import com.lorvoria.editlive.java2.editor.arrow.ArrowPanel;
import com.lorvoria.editlive.java2.editor.xml.ui.views.ComponentBorder;
import com.lorvoria.editlive.java2.editor.xml.ui.views.FocusTraversalAction;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Component for picking times. These are made
 * up of separate numeric fields with separators.
 */
public class TimePicker extends JPanel implements DocumentListener,
        FocusListener, ArrowListener {

    private static final Log LOG = LogFactory.getLog(
            "com.lorvoria.editlive.java2.editor.xml.ui.views.date.TimePicker");

    /**
     * Holds the last committed time; getDate reads it and the arrows roll it.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateFormat timeFormat = DateFormat.getTimeInstance();
    private DateFormat shortTimeFormat =
            new SimpleDateFormat("HH:mm");
    private List changeListeners = new ArrayList();

    private JTextField hoursField;
    private JTextField minutesField;
    private JTextField secondsField;
    private JPanel fieldsPanel;
    /**
     * Last digit field to gain focus, starting as hoursField; onArrow rolls its calendar field and
     * requestFocus returns to it.
     */
    private JTextField focusedField;
    private ArrowPanel rollerButton;
    private JTextField invalidTextField;
    private CardLayout cardLayout;
    /**
     * True while the free-text card is the one shown.
     */
    private boolean invalid = false;
    /**
     * Height of the digit row with its bevel border, kept for applyFocusBorder after that border
     * is removed.
     */
    private int fieldsHeight;

    public TimePicker(String badDateTimeText, Date fallback,
                      Container focusTraverser, String ephoxid) {

        // With badDateTimeText set, a fallback date fills the digit fields and the picker stays
        // valid, while no fallback opens it on the free-text card; without badDateTimeText the
        // calendar starts at the current time.
        if (badDateTimeText != null) {
            if (fallback != null) {
                calendar.setTime(fallback);
            } else {
                invalid = true;
            }
        }

        init(focusTraverser, ephoxid);
        if (badDateTimeText != null) {
            // This setText already runs commitFields through the document listener: with a
            // fallback the digit fields parse and invalid stays false, without one the bad text is
            // retried and the picker stays invalid unless it parses.
            invalidTextField.setText(badDateTimeText);
        }

        // Runs on every path, so the calendar ends up holding the parsed result of the shown text
        // rather than the raw starting value.
        commitFields();

    }


    private JTextField createField() {
        JTextField res = new JTextField(2);
        // The listener is added after setDocument because it must sit on the DigitsOnlyDocument
        // that replaces the default document.
        res.setDocument(new DigitsOnlyDocument());
        res.getDocument().addDocumentListener(this);
        res.setOpaque(true);
        res.setBackground(getBackground());
        res.setBorder(null);
        res.addFocusListener(this);
        // A maximum equal to the preferred size keeps the BoxLayout row from stretching the
        // two-column field.
        res.setMaximumSize(res.getPreferredSize());
        return res;
    }


    private JComponent createColonLabel() {
        return new JLabel(":", SwingUtilities.CENTER);
    }

    protected void init(Container scopeForFocusTraversal, String ephoxid) {
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        Box fieldsContainer = Box.createHorizontalBox();
        fieldsContainer.add(Box.createHorizontalGlue());
        fieldsPanel = new JPanel();
        fieldsPanel.setBackground(getBackground());
        fieldsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.X_AXIS));
        Insets ins = fieldsPanel.getInsets();
        ins.top = 0;
        ins.bottom = 0;
        ins.left = 0;
        ins.right = 0;


        hoursField = createField();
        hoursField.putClientProperty("ephoxid", ephoxid);
        minutesField = createField();
        secondsField = createField();
        // Chains Tab order from hours to minutes to seconds; FocusTraversalAction.install hooks
        // the two ends only when a scope is given.
        hoursField.setNextFocusableComponent(minutesField);
        minutesField.setNextFocusableComponent(secondsField);
        if (scopeForFocusTraversal != null) {
            FocusTraversalAction.install(scopeForFocusTraversal, secondsField, true, false);
            FocusTraversalAction.install(scopeForFocusTraversal, hoursField, false, true);
        }
        focusedField = hoursField;

        // Listeners are detached during this fill, so nothing commits before the rest of init has
        // run.
        updateFields();


        fieldsPanel.add(hoursField);
        fieldsPanel.add(createColonLabel());
        fieldsPanel.add(minutesField);
        fieldsPanel.add(createColonLabel());
        fieldsPanel.add(secondsField);

        fieldsContainer.add(fieldsPanel);

        rollerButton = new ArrowPanel();
        rollerButton.addListener(this);
        fieldsContainer.add(rollerButton);

        setOpaque(false);
        fieldsContainer.add(Box.createHorizontalGlue());
        // "valid" and "invalid" are the card keys every cardLayout.show call uses; CardLayout
        // shows the first card added, so only the invalid case needs an explicit switch.
        add(fieldsContainer, "valid");

        invalidTextField = new JTextField();
        invalidTextField.setBorder(null);
        invalidTextField.getDocument().addDocumentListener(this);
        if (scopeForFocusTraversal != null) {
            FocusTraversalAction.install(scopeForFocusTraversal, invalidTextField);
        }
        Box invalidFieldsContainer = Box.createHorizontalBox();
        invalidFieldsContainer.add(Box.createHorizontalGlue());
        invalidFieldsContainer.add(invalidTextField);
        invalidFieldsContainer.add(Box.createHorizontalGlue());
        add(invalidFieldsContainer, "invalid");

        this.fieldsHeight = fieldsPanel.getPreferredSize().height;
        // Height is pinned to the digit row while width may grow to 65535, so layouts stretch the
        // panel only sideways.
        setMaximumSize(new Dimension(65535, fieldsPanel.getPreferredSize().height));
        setPreferredSize(new Dimension(
            getPreferredSize().width, getMaximumSize().height));
        setMinimumSize(getPreferredSize());

        if (invalid) {
            cardLayout.show(this, "invalid");
        }
    }

    private void updateFields() {
        // Each setText fires document events, and a commit between the hour and minute writes
        // would parse a mix of new and old values.
        hoursField.getDocument().removeDocumentListener(this);
        minutesField.getDocument().removeDocumentListener(this);
        secondsField.getDocument().removeDocumentListener(this);
        hoursField.setText(formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
        minutesField.setText(formatTwoDigits(calendar.get(Calendar.MINUTE)));
        secondsField.setText(formatTwoDigits(calendar.get(Calendar.SECOND)));
        hoursField.getDocument().addDocumentListener(this);
        minutesField.getDocument().addDocumentListener(this);
        secondsField.getDocument().addDocumentListener(this);
    }

    /**
     * Pads single digits only, e.g. 7 becomes "07"; longer values pass unchanged.
     */
    private String formatTwoDigits(int n) {
        String res = String.valueOf(n);
        if (res.length() < 2) {
            res = "0" + res;
        }
        return res;
    }

    private String getTimeText() {
        if (invalid) {
            return invalidTextField.getText();
        } else {
            String hours = hoursField.getText();
            String minutes = minutesField.getText();
            String seconds = secondsField.getText();

            // Empty digit fields count as "00", so hours "9", empty minutes and seconds "5" give
            // "9:00:5".
            if (hours.equals("")) {
                hours = "00";
            }
            if (minutes.equals("")) {
                minutes = "00";
            }
            if (seconds.equals("")) {
                seconds = "00";
            }
            return hours + ":" + minutes + ":" + seconds;
        }
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public void setDate(Date d) {
        calendar.setTime(d);
        // Writing the fields is queued on the event thread, so until it runs they still show the
        // old time while getDate already returns d; the card switches at once and no change event
        // is sent.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateFields();
            }
        });
        invalid = false;
        cardLayout.show(this, "valid");
    }

    protected void commitFields() {
        // Tries the locale's default time format, then "HH:mm:ss", then "HH:mm", keeping the first
        // that parses; the whole parsed Date replaces the calendar's time, date part included.
        String timeText = getTimeText();
        Date time = null;
        try {
            time = timeFormat.parse(timeText);
        } catch (ParseException e) {
            LOG.trace("Failed to parse time: " + timeText);
        }

        if (time == null) {
            try {
                time = new SimpleDateFormat("HH:mm:ss").parse(timeText);
            } catch (ParseException e) {
                LOG.trace("Failed to parse time: " + timeText);
            }
        }

        if (time == null) {
            try {
                time = shortTimeFormat.parse(timeText);
            } catch (ParseException e) {
                LOG.trace("Failed to parse time: " + timeText);
            }
        }

        if (time != null) {
            this.calendar.setTime(time);
            // Leaving the invalid state refills the digit fields, e.g. free text "10:30" fails the
            // first two formats, parses with "HH:mm" and shows as 10, 30 and 00.
            if (invalid) {
                updateFields();
                invalid = false;
            }
            // Each listener gets its own new ChangeEvent.
            for (Iterator i = changeListeners.iterator(); i.hasNext();) {
                ((ChangeListener)i.next()).stateChanged(new ChangeEvent(this));
            }
            cardLayout.show(this, "valid");
        } else {
            LOG.debug("Failed to parse date: " + timeText);
            if (!invalid) {
                // invalid is set before setText because that setText fires this listener again;
                // the nested commit reads the same free text, fails, finds invalid already true
                // and stops.
                invalid = true;
                cardLayout.show(this, "invalid");
                invalidTextField.setText(timeText);
            }
        }
    }

    public void insertUpdate(DocumentEvent e) {
        commitFields();
    }

    public void removeUpdate(DocumentEvent e) {
        commitFields();
    }

    public void changedUpdate(DocumentEvent e) {
        commitFields();
    }

    public void focusGained(FocusEvent e) {
        // Only the three digit fields register this listener, so the cast holds; selecting all
        // lets typing replace both digits.
        JTextField field = (JTextField)e.getSource();
        focusedField = field;
        focusedField.selectAll();
    }

    public void focusLost(FocusEvent e) { }

    /**
     * Applies the border around this component as a whole.
     */
    public void applyFocusBorder() {
        // Replaces the bevel with a ComponentBorder over both card containers, the three digit
        // fields, the arrow panel, this panel and the free-text field, then pins the height to
        // fieldsHeight.
        fieldsPanel.setBorder(null);
        Component[] components = getComponents();
        Component[] children =
            new Component[components.length + 6];
        for (int i = 0; i < components.length; ++i) {
            children[i] = components[i];
        }
        children[components.length] = this.hoursField;
        children[components.length + 1] = this.minutesField;
        children[components.length + 2] = this.secondsField;
        children[components.length + 3] = this.rollerButton;
        children[components.length + 4] = this;
        children[components.length + 5] = invalidTextField;
        setBorder(new ComponentBorder(children, this));
        setMaximumSize(new Dimension(65535, fieldsHeight));
        setPreferredSize(new Dimension(
            getPreferredSize().width, getMaximumSize().height));
        revalidate();
    }

    /**
     * Arrows our fields up or down.
     * @todo This does not currently wrap on to higher fields.
     */
    public void onArrow(ArrowEvent e) {
        // Maps the last focused digit field to its Calendar field.
        int calendarField;
        if (focusedField == hoursField) {
            calendarField = Calendar.HOUR_OF_DAY;
        } else if (focusedField == minutesField) {
            calendarField = Calendar.MINUTE;
        } else if (focusedField == secondsField) {
            calendarField = Calendar.SECOND;
        } else {
            calendarField = Calendar.MILLISECOND;
        }

        // An event ID of 0 counts as up; any other ID rolls down.
        boolean up = (e.getID() == 0);

        // roll changes one field in place, e.g. hours 23 rolled up give 00 on the same date.
        calendar.roll(calendarField, up);

        // Fields are refreshed with listeners detached, so no commit runs and listeners are
        // notified directly below.
        updateFields();

        for (Iterator i = changeListeners.iterator(); i.hasNext();) {
            ((ChangeListener)i.next()).stateChanged(new ChangeEvent(this));
        }

        // Selection and focus go back to the rolled field so the next arrow or keystroke applies
        // to it.
        focusedField.selectAll();
        focusedField.requestFocus();
    }

    /**
     * Sets the background color of this time picker and all its fields.
     * @param c the color to set.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        // The null checks are needed because the JPanel constructor installs look-and-feel colours
        // and font through these setters before any field exists.
        if (fieldsPanel != null) {
            fieldsPanel.setBackground(c);
        }
        if (hoursField != null) {
            hoursField.setBackground(c);
            minutesField.setBackground(c);
            secondsField.setBackground(c);
        }
        if (invalidTextField != null) {
            invalidTextField.setBackground(c);
        }
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        // Guarded on hoursField alone since init creates all four fields together.
        if (hoursField != null) {
            hoursField.setForeground(c);
            minutesField.setForeground(c);
            secondsField.setForeground(c);
            invalidTextField.setForeground(c);
        }
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (hoursField != null) {
            hoursField.setFont(font);
            minutesField.setFont(font);
            secondsField.setFont(font);
            invalidTextField.setFont(font);
        }
    }

    /**
     * Also registers l on each inner component so an outside listener hears focus moving between
     * them; calls made before init reach only the panel.
     */
    public void addFocusListener(FocusListener l) {
        super.addFocusListener(l);
        if (hoursField != null) {
            hoursField.addFocusListener(l);
            minutesField.addFocusListener(l);
            secondsField.addFocusListener(l);
            rollerButton.addFocusListener(l);
            invalidTextField.addFocusListener(l);
        }
    }

    public void requestFocus() {
        // Focus goes to the free-text field while invalid, otherwise to the last focused digit
        // field.
        if (invalid) {
            invalidTextField.requestFocus();
        } else if (focusedField != null) {
            focusedField.requestFocus();
        } else {
            hoursField.requestFocus();
        }
    }

    /**
     * Reports the flag that commitFields and setDate keep in step with the shown card.
     */
    public boolean isInvalid() {
        return invalid;
    }

}
