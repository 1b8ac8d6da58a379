/*
 * Turns an xsd:time lexical string into a Date through Xerces TimeDV, using the same field layout
 * and shared calendars as the dateTime parser. The date part comes from whatever year, month and
 * day fields TimeDV fills in, and an unparsable string is logged at debug level and gives null.
 */
package com.lorvoria.editlive.java2.editor.xml.b.converters;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.dv.xs.TimeDV;

public class TimeParser implements DateValueParser {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.date.TimeParser");

    public Date parse(String date) {
        try {
            int[] timeDateData = new Fields().fields(date);

            utcCalendar.set(timeDateData[0], timeDateData[1] - 1, timeDateData[2], timeDateData[3], timeDateData[4], timeDateData[5]);
            // Millisecond is set explicitly because utcCalendar is not cleared in this method, so
            // an earlier value would otherwise remain.
            utcCalendar.set(Calendar.MILLISECOND, timeDateData[6]);
            localCalendar.setTime(utcCalendar.getTime());
            return localCalendar.getTime();
        }
        catch (Exception e) {
            log.debug("Couldn't parse date: " + date);
        }

        return null;
    }

    // The Xerces parser of the lexical form; its protected parse(String) clashes with the one above.
    private static class Fields extends TimeDV {
        int[] fields(String date) throws Exception {
            return parse(date);
        }
    }
}
