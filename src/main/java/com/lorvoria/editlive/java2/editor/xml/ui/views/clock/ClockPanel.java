package com.lorvoria.editlive.java2.editor.xml.ui.views.clock;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.lorvoria.editlive.java2.editor.xml.ui.views.datepicker.TimePicker;

/**
 * Analog clock face for a time value. Size, centre, hand lengths and numeral positions are all
 * recomputed on every paint, so resizing needs no extra handling.
 */
public class ClockPanel extends JPanel implements ChangeListener
{
    /** x and y screen coordinate of origin of clock (bounding box top-left). */
    private Point origin;

    /** x and y screen coordinate of center of clock. */
    private Point center;

    /** Radius of the clock face. */
    private int radius;

    /** Diameter of clock face. */
    private int diameter;

    /** x,y screen coordinate of clock face numerals ordered 12, 1..11 */
    private Point[] numeralPositions;

    /** Clock face numerals, "12" first followed by 1-11. */
    private String[] numerals;
    /** Second hand length. */
    private int secondHandLength;

    /** Minute hand length. */
    private int minuteHandLength;

    /** Hour hand length. */
    private int hourHandLength;

    /** Angle offset to make angles start from noon. */
    private double angleOffset = Math.PI / 2.0;

    /** Angle increment of each second around circumfrence. */
    private double secondAngleStep = Math.PI / 30.0;

    /** Angle increment of each minute around circumfrence. */
    private double minuteAngleStep = secondAngleStep / 60;

    /** Angle increment of each hour around circumference. */
    private double hourAngleStep = minuteAngleStep / 12;

    /** Clock face color. */
    private Color faceColor;

    /** Clock face border color. */
    private Color borderColor;

    /** Second hand color. */
    private Color secondHandColor;

    /** Minute hand color. */
    private Color minuteHandColor;

    /** Hour hand color. */
    private Color hourHandColor;

    /** Time to display. */
    private Date time;

    /**
     * Create a new analog clock.
     *
     * @param time time to display in the clock.
     */
    public ClockPanel(Date time)
    {
        // setTime runs first and replaces null with the current time, so time is never null when
        // paint reads it.
        setTime(time);
        faceColor = Color.lightGray;
        borderColor = Color.black;
        secondHandColor = Color.gray;
        minuteHandColor = Color.black;
        hourHandColor = Color.black;
    }

    /**
     * Set the time to display.
     *
     * @param time to display.
     */
    public void setTime(Date time)
    {
        // Null means "now", which keeps paint free of null checks.
        if (time == null)
        {
            time = new Date();
        }
        this.time = time;
        repaint();
    }

    /**
     * Paint the clock for the current time.
     *
     * @param g graphics context.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        int second = time.getSeconds();
        int minute = time.getMinutes();
        // Folds the 24-hour value onto the 12-hour face, e.g. 15 becomes 3.
        int hour = time.getHours() % 12;

        // Hands are driven by seconds so they move continuously. minuteAngleStep is π/1800 per
        // second, a full turn in 3600 s. hourAngleStep is π/21600 per second, a full turn in 43200
        // s. At 3:30:00 the hour hand is at 12600·π/21600 = 105°, halfway between 3 and 4.
        int minuteVal = minute * 60;
        int hourVal = hour * 60 * 60;

        // Uses the smaller dimension so the circle fits, e.g. 200x150 gives diameter 148 and
        // radius 74.
        diameter = Math.min(getWidth(), getHeight() - 2);
        radius = diameter / 2;
        origin = new Point();
        // Centres the square bounding box in the panel on both axes.
        origin.x = (getWidth() - diameter) / 2;
        origin.y = (getHeight() - diameter) / 2;
        center = new Point(origin.x+radius, origin.y+radius);
        secondHandLength = radius;
        minuteHandLength = (int)(0.9*radius);
        hourHandLength = (int)(0.7*radius);

        // Numerals sit at 80% of the radius, inside the minute hand's 90% tip. This must run after
        // center is set, because layoutNumerals reads it.
        layoutNumerals(80*radius/100);

        // First paint the clock face
        g.setColor(faceColor);
        g.fillOval(origin.x, origin.y, diameter, diameter);
        g.setColor(borderColor);
        g.drawOval(origin.x, origin.y, diameter, diameter);

        // Add in the numbers
        for (int i=0; i < numeralPositions.length; i++)
        {
            g.drawString(numerals[i], numeralPositions[i].x, numeralPositions[i].y);
        }

        // Draw the second hand
        g.setColor(secondHandColor);
        // Screen y grows downward, so subtracting π/2 puts 0 at twelve o'clock and makes angles
        // run clockwise. Second 15 gives 15·π/30 − π/2 = 0, pointing at three.
        int xd = (int)(Math.cos(second*secondAngleStep - angleOffset)*secondHandLength + center.x);
        int yd = (int)(Math.sin(second*secondAngleStep - angleOffset)*secondHandLength + center.y);
        g.drawLine(center.x, center.y, xd, yd);

        // Draw the minute hand - use two lines to thicken it
        g.setColor(minuteHandColor);
        xd = (int)(Math.cos((minuteVal+second)*minuteAngleStep - angleOffset)*minuteHandLength + center.x);
        yd = (int)(Math.sin((minuteVal+second)*minuteAngleStep - angleOffset)*minuteHandLength + center.y);
        // Two lines from centres one pixel apart make the hand two pixels thick.
        g.drawLine(center.x, center.y-1, xd, yd);
        g.drawLine(center.x-1, center.y, xd, yd);

        // Draw the hour hand - use two lines to thicken it
        g.setColor(hourHandColor);
        xd = (int)(Math.cos((hourVal+minuteVal+second)*hourAngleStep - angleOffset)*hourHandLength + center.x);
        yd = (int)(Math.sin((hourVal+minuteVal+second)*hourAngleStep - angleOffset)*hourHandLength + center.y);
        g.drawLine(center.x, center.y-1, xd, yd);
        g.drawLine(center.x-1, center.y, xd, yd);
    }

    /**
     * Layout numerals on the clock face at the given radius.
     *
     * @param radius radius of the clock face numbers.
     */
    private void layoutNumerals(int radius)
    {
        FontMetrics fm = getFontMetrics(getFont());

        numeralPositions = new Point[12];
        numerals = new String[12];
        double angle;
        double angleStep = Math.PI / 6.0;
        numerals[0] = "12";
        for (int i=1; i < numeralPositions.length; i++)
            numerals[i] = Integer.toString(i);

        int ascent = fm.getMaxAscent();
        // drawString positions text by its baseline. Adding ascent minus half the full height puts
        // the middle of the glyph box on the computed point.
        int height =  (fm.getMaxAscent() + fm.getMaxDescent()) / 2;

        // Lays out each numeral around the clock circumference.
        for (int i=0; i < numeralPositions.length; i++)
        {
            // Numeral i is at i·30° from the top, so index 0 ("12") is straight up.
            angle = i * angleStep - angleOffset;
            int xd = (int)(Math.cos(angle)*radius + center.x);
            int yd = (int)(Math.sin(angle)*radius + center.y);

            // Get the string width to offset the start so the numeral is
            // centered on its position.
            int width = fm.stringWidth(numerals[i]) / 2;
            numeralPositions[i] = new Point(xd-width, yd+ascent-height);
        }
    }

    /**
     * Update the display when get a ChangeEvent from a TimePicker
     */
    public void stateChanged(ChangeEvent event)
    {
        // Events from any other source are ignored.
        if (event.getSource() instanceof TimePicker)
        {
            setTime(((TimePicker)event.getSource()).getDate());
        }
    }
}
