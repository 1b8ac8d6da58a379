/*
 * Edits a date, a time, or a combined date and time, chosen by the type argument (1, 2 or 3). Type
 * 1 shows a text field and a button that opens a popup calendar. Type 2 embeds a TimePicker
 * directly. Type 3 shows a text field and a button that opens a modal dialog holding the calendar,
 * time editor and clock. Typing, picker changes and dialog confirmation all end in the shared date
 * field and then notify registered ActionListeners. getDateText turns the value into ISO-style
 * text through isoFormat, and setDateFromText parses that text back in. The updating flag makes
 * setDate a no-op while syncDateFromText is pushing a typed value into the pickers.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views.datepicker;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.xml.b.converters.DateAndTimeParser;
import com.lorvoria.editlive.java2.editor.xml.b.converters.DateParser;
import com.lorvoria.editlive.java2.editor.xml.b.converters.DateValueParser;
import com.lorvoria.editlive.java2.editor.xml.b.converters.TimeParser;
import com.lorvoria.editlive.java2.editor.xml.b.formats.AbstractDataTypeDocument;
import com.lorvoria.editlive.java2.editor.xml.ui.views.ComponentBorder;
import com.lorvoria.editlive.java2.editor.xml.ui.views.FocusTraversalAction;
import com.lorvoria.editlive.java2.editor.xml.ui.views.clock.ClockPanel;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;

/**
 * A component for displaying a date, time or date &amp; time.
 */
public class DateTimeComponent extends JPanel implements ActionListener, ChangeListener, DocumentListener, MouseListener, FocusListener {
    /**
     * Parse failures are the only thing logged here, at debug level.
     */
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.views.date.DateTimeComponent");
    /**
     * Shared by all instances and loaded the first time a constructor needs a picker button.
     */
    private static Icon       DATE_PICKER_ICON;

    /**
     * Set for types 1 and 3 only; every use is null-checked or sits in a type-specific branch.
     */
    private DatePicker        calendarPicker;
    /**
     * Set for types 2 and 3; in type 3 it is shown only inside the dialog.
     */
    private TimePicker        timeEditor;
    /**
     * Only created for type 3, where it listens to timeEditor so the clock follows time edits.
     */
    private ClockPanel        calendarPanel;

    private int               type;
    /**
     * The current value; null when the initial or typed text could not be parsed.
     */
    private Date              date;
    private DateValueParser   converter;
    /**
     * Locale display format used for the text field; isoFormat is used only by getDateText and
     * setDateFromText.
     */
    private DateFormat        dateFormat;
    private DateFormat        isoFormat;

    /**
     * Holds ActionListeners, fired by fireActionPerformed.
     */
    private List              changeListeners = new ArrayList();
    private JPopupMenu        popupMenu;
    private JDialog           dialog;
    private JTextComponent    textField;
    private JButton           pickerButton;
    private EditorCommandHandler commandHandler;
    /**
     * Receives mouse events forwarded from the text field and picker button, because
     * addMouseListener is overridden to store listeners here.
     */
    private List              mouseListeners = new ArrayList();
    /**
     * Fixed to UTC and reused by getDateText.
     */
    private Calendar          calendar = Calendar.getInstance(TimeZone.getTimeZone("Z"));
    /**
     * True only while syncDateFromText runs.
     */
    private boolean           updating = false;

    /**
     * Constructor, creates a new instance of DateTimeComponent
     * 
     * @param value the initial value of the field
     * @param type 1 for a date, 2 for a time or 3 for a date and time field
     */
    public DateTimeComponent(EditorCommandHandler handler, XSSimpleTypeDefinition dataType, String value, Container container, int type, String lorvoriaId) {
        this.commandHandler = handler;
        this.type = type;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Cleared only in time mode, where the TimePicker replaces the text field and button.
        boolean createTextField = true;
        switch (this.type) {
            case 1:
                converter = new DateParser();
                date = converter.parse(value);
                calendarPicker = new DatePicker(dataType, date, converter);
                calendarPicker.addChangeListener(this);
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                popupMenu = new JPopupMenu();
                // A one-cell grid makes the calendar fill the popup.
                popupMenu.setLayout(new GridLayout(1, 1));
                popupMenu.add(calendarPicker);
                break;
            case 2:
                converter = new TimeParser();
                date = converter.parse(value);
                dateFormat = DateFormat.getTimeInstance();
                // Times are written in UTC with a literal Z, so 14:05:00.250 UTC becomes
                // "14:05:00.250Z".
                isoFormat = new SimpleDateFormat("HH:mm:ss.SSS'Z'");
                isoFormat.setTimeZone(TimeZone.getTimeZone("Z"));
                timeEditor = new TimePicker(value, date, container, lorvoriaId);
                timeEditor.applyFocusBorder();
                timeEditor.addChangeListener(this);
                timeEditor.addFocusListener(this);
                // In time mode the TimePicker itself is the whole editing widget.
                add(timeEditor);
                createTextField = false;
                break;
            case 3:
                converter = new DateAndTimeParser();
                date = converter.parse(value);
                calendarPicker = new DatePicker(dataType, date, converter);
                // None of these type 3 widgets are added to the panel or listened to by this
                // component. createDialog places them, and their values are only read when OK
                // calls stateChanged.
                timeEditor = new TimePicker(value, date, null, lorvoriaId);
                calendarPanel = new ClockPanel(date);
                timeEditor.addChangeListener(calendarPanel);
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                // getDateText output is in UTC with a literal Z. SSS prints milliseconds as
                // three digits, so 5 ms gives ".005Z" and 250 ms gives ".250Z".
                isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                isoFormat.setTimeZone(TimeZone.getTimeZone("Z"));
                break;
            default:
                throw new IllegalArgumentException("Invalid type.");
        }
        // Non-lenient parsing makes an out-of-range field, such as day 30 in February, fail
        // instead of rolling into the next month.
        dateFormat.setLenient(false);
        
        if (createTextField) {
            final String textValue;
            // When the initial text could not be converted, it is shown as is so the user can see
            // and correct it.
            if (date == null) {
                textValue = value;
            } else {
                textValue = dateFormat.format(date);
            }
            textField = new JTextField(AbstractDataTypeDocument.createDocument(dataType), textValue, 0) {
                public Dimension getPreferredSize() {
                    Dimension ret = super.getPreferredSize();
                    // Leave a bit of spare width beside the text.
                    ret.width += 12;
                    return ret;
                }
            };
            textField.putClientProperty("ephoxid", lorvoriaId);
            textField.addMouseListener(this);
            // The field's own border is removed because a combined ComponentBorder is set around
            // the field and button below.
            textField.setBorder(null);
            textField.addFocusListener(this);
            // Every edit to the text reparses it through the insertUpdate, removeUpdate and
            // changedUpdate handlers.
            textField.getDocument().addDocumentListener(this);
            FocusTraversalAction.install(container, textField);
            setBackground(textField.getBackground());
            add(textField);
            // At construction, popupMenu exists only for type 1 and the dialog has not been
            // created yet, so a button is made for types 1 and 3.
            if (popupMenu != null || dialog != null || type == 3) {
                if (DATE_PICKER_ICON == null) {
                    DATE_PICKER_ICON = new ImageIcon(getClass().getResource("DatePicker.gif"));
                }
                pickerButton = new JButton(DATE_PICKER_ICON);
                pickerButton.setPreferredSize(pickerButton.getMinimumSize());
                // mrj.version is defined by Java runtimes on Mac OS; elsewhere the button is sized
                // to the icon plus 2 pixels on each side.
                if (System.getProperty("mrj.version") == null) {
                    pickerButton.setPreferredSize(new Dimension(DATE_PICKER_ICON.getIconWidth() + 4, DATE_PICKER_ICON.getIconHeight() + 4));
                    pickerButton.setFocusPainted(false);
                }
                pickerButton.addActionListener(this);
                pickerButton.addMouseListener(this);
                pickerButton.putClientProperty("JButton.type", "toolbar");
                this.add(pickerButton);
                setBorder(new ComponentBorder(new Component[] { textField, pickerButton}, this));
            }
        }
        FocusTraversalAction.installForInputMap(container, this);
    }
    
    /**
     * Add an ActionListener that will be notified when the date has changed.
     */
    public void addActionListener(ActionListener l) {
        changeListeners.add(l);
    }
    
    public void removeActionListener(ActionListener l) {
        changeListeners.remove(l);
    }

    /**
     * Fires an action performed event to listeners.
     */
    protected void fireActionPerformed() {
        // Each listener gets the same event, with this component as source and a null command.
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        for (Iterator i=changeListeners.iterator(); i.hasNext();) {
            ActionListener l = (ActionListener) i.next();
            l.actionPerformed(ev);
        }
    }

    /**
     * ActionEvent - show either the drop down or the edit dialog as appropriate
     */
    public void actionPerformed(ActionEvent e) {
        // Handles the picker button, which exists only for types 1 and 3, so type 2 does nothing.
        switch (type) {
            case 1:
                // The popup opens directly below the component, offset by its full height.
                popupMenu.show(this, 0, this.getHeight());
                break;
            case 2:
                break;
            case 3:
                createDialog();
                dialog.setLocationRelativeTo(this);
                // The dialog is modal, so show() blocks until OK, Cancel or Escape hides it.
                dialog.show();
                break;
            default:
        }        
    }
    
    /**
     * Builds the dialog only once; later calls reuse it along with its pickers.
     */
    private void createDialog() {
        if (dialog == null) {
            dialog = new JDialog(JOptionPane.getFrameForComponent(this), Languages.getString(860), true);
            dialog.getContentPane().setLayout(new BorderLayout());
            Insets insets = dialog.getInsets();
            insets.top = 20;
            insets.bottom = 20;
            insets.left = 20;
            insets.right = 20;
            JPanel top = new JPanel(new GridLayout(1, 2));
            top.add(calendarPicker);
            Box vlist = Box.createVerticalBox();
            // A time editor holding an invalid value is seeded with the current time, so the
            // dialog opens on a usable time.
            if (timeEditor.isInvalid()) {
                timeEditor.setDate(new Date());
            }
            vlist.add(timeEditor);
            vlist.add(Box.createVerticalStrut(4));
            vlist.add(calendarPanel);
            top.add(vlist);
            dialog.getContentPane().add(top, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            JButton ok = new JButton(Languages.getString(200));
            JButton cancel = new JButton(Languages.getString(29));
            UIUtils.setButtonPrefSize(ok, cancel);
            // Non-Mac runtimes put OK first; Mac runtimes put Cancel first.
            if (System.getProperty("mrj.version") == null) {
                buttons.add(ok);
                buttons.add(Box.createHorizontalStrut(8));
                buttons.add(cancel);
            }
            else {
                buttons.add(cancel);
                buttons.add(Box.createHorizontalStrut(8));
                buttons.add(ok);
            }
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    // Passing null is fine because stateChanged ignores its argument. It merges
                    // the picker values into date and notifies listeners.
                    stateChanged(null);
                }
            });
            ActionListener cancelListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel only hides the dialog and leaves date and the text field unchanged.
                    dialog.setVisible(false);
                }
            };
            cancel.addActionListener(cancelListener);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            UIUtils.registerEscape(dialog, cancelListener);
            ok.setDefaultCapable(true);
            // Enter in the dialog triggers OK, and Escape triggers Cancel through registerEscape.
            dialog.getRootPane().setDefaultButton(ok);
            dialog.pack();
            UIUtils.positionDialog(dialog);
        }
    }

    /**
     * Does nothing while updating is true, so calls reached during syncDateFromText cannot rewrite
     * the text being typed. d must be non-null when a text field exists, because it is formatted
     * directly.
     */
    public void setDate(Date d) {
        if (!updating) {
            if (calendarPicker != null) calendarPicker.setDate(d);
            if (timeEditor != null) timeEditor.setDate(d);
            if (textField != null) {
                // The listener is detached so this programmatic setText does not trigger a reparse
                // and a second notification.
                textField.getDocument().removeDocumentListener(this);
                textField.setText(dateFormat.format(d));
                textField.getDocument().addDocumentListener(this);
            }
        date = d;
        }
    }
    
    /**
     * Returns the text field's raw contents when the value is unparsed, and null in time mode,
     * which has no text field.
     */
    public String getDateText() {
		if (date == null) {
			if (textField != null) {
				return textField.getText();
			}
			else {
                return null;
            }
		}
		else {
		    calendar.setTime(date);
			// The value is formatted in isoFormat's own time zone. That is UTC for types 2 and 3,
			// while type 1's format has no zone set.
			return isoFormat.format(calendar.getTime());
		}
	}

    /**
     * Called when the calendar model changed.
     */
    public void stateChanged(ChangeEvent e) {
        // Called by the pickers for types 1 and 2, and by the OK button with a null event for type
        // 3.
        switch (type) {
            case 1:
                setDate(calendarPicker.getDate());
                fireActionPerformed();
                // Choosing a day closes the popup straight away.
                popupMenu.setVisible(false);
                break;
            case 2:
                // Assigned directly because time mode has no text field or calendar to refresh.
                date = timeEditor.getDate();
                fireActionPerformed();
                break;
            case 3:
                Date datePart = calendarPicker.getDate();
                Date timePart = timeEditor.getDate();
                // Takes the day fields from the calendar and the time-of-day fields from the time
                // editor, both in the default time zone. With a UTC+2 default, a day D plus
                // 09:30:15.500 gives day D 09:30:15.500 local, which getDateText prints as
                // 07:30:15.500Z.
                Calendar datePartCal = Calendar.getInstance();
                datePartCal.setTime(datePart);
                Calendar timePartCal = Calendar.getInstance();
                timePartCal.setTime(timePart);
                datePartCal.set(Calendar.HOUR_OF_DAY, timePartCal.get(Calendar.HOUR_OF_DAY));
                datePartCal.set(Calendar.MINUTE, timePartCal.get(Calendar.MINUTE));
                datePartCal.set(Calendar.SECOND, timePartCal.get(Calendar.SECOND));
                datePartCal.set(Calendar.MILLISECOND, timePartCal.get(Calendar.MILLISECOND));
                setDate(datePartCal.getTime());
                fireActionPerformed();
                break;
            default:
                throw new IllegalStateException("Invalid date type.");
        }
    }
    
    /**
     * Parse the text field and update the date and the pickers from it.
     */
    protected void syncDateFromText() {
        // Swing forbids changing a document from inside its own DocumentListener. While updating
        // is set, any setDate reached from the pickers' callbacks is skipped and cannot rewrite
        // the field.
        updating = true;
        try {
            date = dateFormat.parse(textField.getText());
            if (calendarPicker != null) {
                calendarPicker.setDate(date);
            }
            if (timeEditor != null) {
                timeEditor.setDate(date);
            }
            fireActionPerformed();
        }
        catch (Exception e) {
            LOG.debug("Couldn't parse date: " + textField.getText() , e);
            // Incomplete or invalid text clears the value, but listeners are still notified. Their
            // getDateText calls then return the raw text.
            date = null;
            fireActionPerformed();
        }
        finally {
            // Cleared in finally so a failed parse cannot leave setDate disabled.
            updating = false;
        }
    }

    /**
     * Sets the background color. This will set the background for all subcontrols.
     */
    public void setBackground(Color c) {
        // May run from the superclass constructor before any fields are set, so each child is
        // null-checked. The time editor is recolored only in type 2 because in type 3 it sits in
        // the dialog.
        super.setBackground(c);
        if (textField != null) textField.setBackground(c);
        if (timeEditor != null && type == 2) timeEditor.setBackground(c);
    }

    /**
     * Sets the foreground color. This will set the foreground for all subcontrols.
     */
    public void setForeground(Color c) {
        super.setForeground(c);
        if (textField != null) textField.setForeground(c);
        if (timeEditor != null && type == 2) timeEditor.setForeground(c);
    }

    /**
     * Implementation of DocumentListener - called when the text field changes
     */
    public void insertUpdate(DocumentEvent e) {
        // Each single insertion reparses the whole text, so partial input usually clears date
        // until the text is complete.
        syncDateFromText();
    }

    /**
     * Implementation of DocumentListener - called when the text field changes
     */
    public void removeUpdate(DocumentEvent e) {
        syncDateFromText();
    }

    /**
     * Implementation of DocumentListener - called when the text field changes
     */
    public void changedUpdate(DocumentEvent e) {
        syncDateFromText();
    }

    /**
     * Deliberately does not call super, so listeners never register on the panel itself. They only
     * see events forwarded from the text field and picker button, whose source is that child.
     */
    public void addMouseListener(MouseListener l) {
        mouseListeners.add(l);
    }

    public void removeMouseListener(MouseListener l) {
        mouseListeners.remove(l);
    }

    public void mouseClicked(MouseEvent e) {
        // Dispatching over an array copy lets a listener add or remove listeners during the call.
        MouseListener[] listeners = (MouseListener[]) mouseListeners.toArray(new MouseListener[mouseListeners.size()]);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].mouseClicked(e);
        }
    }

    public void mousePressed(MouseEvent e) {
        MouseListener[] listeners = (MouseListener[]) mouseListeners.toArray(new MouseListener[mouseListeners.size()]);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].mousePressed(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        MouseListener[] listeners = (MouseListener[]) mouseListeners.toArray(new MouseListener[mouseListeners.size()]);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].mouseReleased(e);
        }
    }

    public void mouseEntered(MouseEvent e) {
        MouseListener[] listeners = (MouseListener[]) mouseListeners.toArray(new MouseListener[mouseListeners.size()]);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].mouseEntered(e);
        }
    }

    public void mouseExited(MouseEvent e) {
        MouseListener[] listeners = (MouseListener[]) mouseListeners.toArray(new MouseListener[mouseListeners.size()]);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].mouseExited(e);
        }
    }

    /**
     * Expects isoFormat's pattern, the inverse of getDateText; on failure it logs and keeps the
     * current value.
     */
    public void setDateFromText(String text) {
        try {
            Date v = isoFormat.parse(text);
            setDate(v);
        }
        catch (Exception e) {
            LOG.debug("Could not parse date: " + text, e);
        }
    }

    /**
     * Implement a FocusListener. Notifies the command handler when a text field gains focus.
     */
    public void focusGained(FocusEvent e) {
        // Only focus on a text component is reported, as an editor event with code 224 carrying
        // the focused component.
        if (e.getSource() instanceof JTextComponent) {
            commandHandler.dispatchEvent(new EditorEvent(this, 224, e.getSource(), -1));
        }
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Request the focus.
     */
    public void requestFocus() {
        // Prefers the text field; time mode has none and falls back to the time editor.
        if (textField != null) {
            textField.requestFocus();
            textField.scrollRectToVisible(textField.getBounds());
        }
        else if (timeEditor != null) {
            timeEditor.requestFocus();
            timeEditor.scrollRectToVisible(timeEditor.getBounds());
        }
    }

    public void addFocusListener(FocusListener l) {
        // Also registers the listener on each existing child, so focus moving into the text field,
        // time editor or button reaches it.
        super.addFocusListener(l);
        if (textField != null) textField.addFocusListener(l);
        if (timeEditor != null) timeEditor.addFocusListener(l);
        if (pickerButton != null) pickerButton.addFocusListener(l);
    }

    public void setFont(Font font) {
        // Like setBackground, this can run before the fields exist; the time editor font changes
        // only in time mode.
        super.setFont(font);
        if (textField != null) textField.setFont(font);
        if (timeEditor != null && type == 2) timeEditor.setFont(font);
    }
}
