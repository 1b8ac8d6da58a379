/*
 * Swing panel showing one month as a grid of day toggle buttons, under a header with previous and
 * next arrows and the month title, plus a button that jumps to today. A single Calendar holds the
 * chosen date, and the header, grid and today button are all built from it. Month navigation and
 * setDate rebuild the whole panel. Clicking a day only changes the day of month and moves the
 * highlight in place, then notifies change listeners, as the today button also does. Optional
 * bounds taken from schema facets disable the days outside them.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views.datepicker;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.xml.b.converters.DateValueParser;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;

/**
 * Panel for picking a date from a month grid, with getDate() and setDate() methods.
 */
public class DatePicker extends JPanel implements ActionListener {
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.DatePicker");
    private static final Border gray = BorderFactory.createLineBorder(Color.gray);
    private static final Border red = BorderFactory.createLineBorder(Color.red);
    /**
     * The chosen date, also walked day by day as a cursor inside createDayGrid, which restores it
     * before returning.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
    private DateFormatSymbols symbols = new DateFormatSymbols();
    /**
     * Button currently drawn as selected; selectButton unmarks it when another is chosen.
     */
    private AbstractButton selectedButton = null;
	private List changeListeners = new ArrayList();
    /**
     * Either bound may be null, meaning no limit on that side.
     */
    private Date minDate = null, maxDate = null;

   public DatePicker(final XSSimpleTypeDefinition typeDefinition, final Date date, final DateValueParser parser) {
        if (date != null) {
            calendar.setTime(date);
        }

        if (typeDefinition != null) {
            // Inclusive and exclusive facets are parsed the same way, and the exclusive one,
            // checked second, wins when both are defined.
            if (typeDefinition.isDefinedFacet(XSSimpleTypeDefinition.FACET_MININCLUSIVE)) {
                minDate =
                        parser.parse(typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MININCLUSIVE));
            }
            if (typeDefinition.isDefinedFacet(XSSimpleTypeDefinition.FACET_MINEXCLUSIVE)) {
                minDate =
                        parser.parse(typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINEXCLUSIVE));
            }
            if (typeDefinition.isDefinedFacet(XSSimpleTypeDefinition.FACET_MAXINCLUSIVE)) {
                maxDate =
                        parser.parse(typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXINCLUSIVE));
            }
            if (typeDefinition.isDefinedFacet(XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE)) {
                maxDate =
                        parser.parse(typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE));
            }

            // Clamps the starting date into the bounds, so a start date earlier than the minimum
            // opens the picker on the minimum itself.
            if (minDate != null && this.getDate().before(minDate)) {
                    calendar.setTime(minDate);
            } else if (maxDate != null && this.getDate().after(maxDate)) {
                    calendar.setTime(maxDate);
            }
        }

        buildUi();
	}

    /**
     * Adds the header north, the day grid in the centre and the today button south; rebuild calls
     * this again after removeAll, so every child must be created afresh here.
     */
    protected void buildUi() {
	    JComponent header = createHeader();
        JPanel dayPanel = this;
        dayPanel.setLayout(new BorderLayout());
        dayPanel.add(header, BorderLayout.NORTH);
		dayPanel.add(createDayGrid(), BorderLayout.CENTER);


		// add a 'today' button
		JPanel todayPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton todayButton = new JButton(Languages.getString(861));
        // This listener is separate from actionPerformed; setDate rebuilds the panel and
        // fireChanged then reports the new date.
        todayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDate(new Date());
				fireChanged();
			}
		});

        Date today = new Date();

        // Disabled when today lies outside the bounds, because its handler sets today without
        // checking them.
        if ((maxDate != null && maxDate.before(today)) || (minDate != null && minDate.after(today))) {
            todayButton.setEnabled(false);
        }

        UIUtils.setButtonPrefSize(todayButton);

		todayPanel.add(todayButton);
		dayPanel.add(todayPanel, BorderLayout.SOUTH);

    }

    /**
     * The title shows the full month name and year of the calendar's date through monthFormat.
     */
    protected JComponent createHeader() {
        JPanel header = new JPanel();
        JComponent title = createWeekdayLabel(monthFormat.format(getDate()));
        JButton prevButton = new JButton(new ImageIcon(getClass().getResource("smallLeftArrow.gif")));
        JButton nextButton = new JButton(new ImageIcon(getClass().getResource("smallRightArrow.gif")));

        prevButton.setActionCommand("prev");
        // Both spellings of the button-type client property are set, so a look-and-feel reading
        // either key gets the toolbar style.
        prevButton.putClientProperty("JButton.buttonType", "toolbar");
        prevButton.putClientProperty("JButton.buttontype", "toolbar");
        prevButton.addActionListener(this);

        nextButton.setActionCommand("next");
        nextButton.putClientProperty("JButton.buttonType", "toolbar");
        nextButton.putClientProperty("JButton.buttontype", "toolbar");
        nextButton.addActionListener(this);


        prevButton.setBorder(null);
        nextButton.setBorder(null);

        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.add(prevButton);
        header.add(Box.createHorizontalGlue());
        header.add(title);
        header.add(Box.createHorizontalGlue());
        header.add(nextButton);
        return header;
    }

    /**
     * Builds one row of weekday headings followed by up to six week rows, moving the shared
     * calendar through the shown month. The date is saved before the walk and put back afterwards.
     */
    protected JComponent createDayGrid() {
		int firstDay, highlightedDay;
        int minWeekday = calendar.getMinimum(Calendar.DAY_OF_WEEK);
        int weekStart = calendar.getFirstDayOfWeek();
        int maxWeekday = calendar.getMaximum(Calendar.DAY_OF_WEEK);
        Date theRightNow = getDate();
		// With the Gregorian weekday range 1 to 7 this is 49 cells, the full 7 by 7 grid; the
		// largest case, a 31-day month starting in the last column, needs only 7 + 6 + 31 = 44.
		int dayPickerLength = 7 * (maxWeekday - minWeekday + 1);

        JPanel buttonGrid = new JPanel(new GridLayout(7, maxWeekday - minWeekday + 1, 2, 2));

        // Headings start at the locale's first weekday and wrap around: with Monday (2) first, the
        // columns run 2 to 7 and then Sunday (1). getShortWeekdays is indexed by these Calendar
        // constants.
        for (int i = weekStart; i <= maxWeekday; i++) {
            buttonGrid.add(createWeekdayLabel(symbols.getShortWeekdays()[i]));
        }

        for (int i = minWeekday; i < weekStart; i++) {
           buttonGrid.add(createWeekdayLabel(symbols.getShortWeekdays()[i]));
        }

        // First day we want to add to the grid.
        calendar.setTime(theRightNow);
        // Taken before the cursor moves; after a month step the kept day of month stays
        // highlighted in the new month.
        highlightedDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        int daysInWeek = maxWeekday - minWeekday + 1;
        // Leading blanks put the first of the month under its weekday: a month starting on
        // Wednesday (4) with Monday (2) first gives (4 - 2 + 7) % 7 = 2 blanks.
        for (int i = 0; i < (firstDay - weekStart + daysInWeek) % daysInWeek; i++) {
            buttonGrid.add(createEmptyCell());
        }

        int currentMonth = calendar.get(Calendar.MONTH);
        // Stops once the cursor has rolled into the next month, which is why the date must be
        // restored below.
        while (calendar.get(Calendar.MONTH) == currentMonth) {
            boolean selected = (calendar.get(Calendar.DAY_OF_MONTH) == highlightedDay);
            JComponent dayButton = createDayButton(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), selected);
            // The cursor keeps the chosen date's time of day, so bounds are compared at that time,
            // not at midnight.
            if (minDate != null && calendar.getTime().before(minDate)) {
                dayButton.setEnabled(false);
            } else if (maxDate != null && calendar.getTime().after(maxDate)) {
                dayButton.setEnabled(false);
            }

            buttonGrid.add(dayButton);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

		// pad the rest of the grid with empty cells
        while (buttonGrid.getComponentCount() < dayPickerLength) {
            buttonGrid.add(createEmptyCell());
        }

		// back to the date shown by the UI controls
		calendar.setTime(theRightNow);

        return buttonGrid;
    }

    /**
     * The day number doubles as the action command, which actionPerformed parses back into the day
     * of month.
     */
    protected JComponent createDayButton(String text, boolean selected) {
        JToggleButton result = new JToggleButton(text);
        result.setActionCommand(text);
        result.putClientProperty("JButton.buttonType", "toolbar");
        result.putClientProperty("JButton.buttontype", "toolbar");

        // The selected day gets its red border through selectButton, the others a gray one;
        // borders and content-area filling are both skipped when EditorCommandHandler.isMrjRuntime
        // is set.
        if (selected) {
            selectButton(result);
        } else if (!EditorCommandHandler.isMrjRuntime) {
            result.setBorder(gray);
        }

        if (!EditorCommandHandler.isMrjRuntime) {
            result.setContentAreaFilled(false);
        }
        result.addActionListener(this);
        return result;
    }

    protected JComponent createEmptyCell() {
        return new JPanel();
    }

    protected JComponent createWeekdayLabel(String text) {
        JLabel label = new JLabel(text, SwingUtilities.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }


    public Date getDate() {
        return calendar.getTime();
    }

    /**
     * Neither checks the bounds nor fires a change event.
     */
    public void setDate(final Date d) {
        calendar.setTime(d);
        rebuild();
    }

    /**
     * Marks the new button before unmarking the old one, swaps the red and gray borders, then
     * remembers the new button for the next call.
     */
    protected void selectButton(AbstractButton button) {
        button.setSelected(true);
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }

        if (!EditorCommandHandler.isMrjRuntime) {
            if (selectedButton != null) {
                selectedButton.setBorder(gray);
            }
            button.setBorder(red);
        }
        selectedButton = button;
    }

    /**
     * validate lays out the newly built children and repaint draws them.
     */
    protected void rebuild() {
        this.removeAll();
        buildUi();
        this.invalidate();
        this.validate();
        this.repaint();
    }

	public void addChangeListener(final ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	public void actionPerformed(final ActionEvent e) {
        final String command = e.getActionCommand();

        // Month steps let Calendar clamp the day, so the 31st stepping into a 30-day month lands
        // on the 30th; neither arrow fires a change event.
        if (command != null && command.equals("prev")) {
            calendar.add(Calendar.MONTH, -1);
            rebuild();
        } else if (command != null && command.equals("next")) {
            calendar.add(Calendar.MONTH, 1);
            rebuild();
        } else {
            try {
                // Any other command comes from a day button; the click moves the highlight without
                // rebuilding. A command that is not a number, null included, lands in the catch
                // and is only logged.
                final int day = Integer.parseInt(command);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                selectButton((AbstractButton)e.getSource());
                fireChanged();
            } catch (final NumberFormatException ex) {
                LOG.debug("Failed to parse day of month.", ex);
            }
        }
	}

	protected void fireChanged() {
		// One event is shared by all listeners, called in the order they were added.
		final ChangeEvent changeEvent = new ChangeEvent(this);
		for (Iterator i = changeListeners.iterator(); i.hasNext();) {
			ChangeListener changeListener = (ChangeListener)i.next();
			changeListener.stateChanged(changeEvent);
		}
	}
}
