/*
 * Turns an xsd:dateTime lexical string into a Date: the Xerces DateTimeDV subclass splits it into
 * integer fields, which are set on the UTC calendar shared through DateValueParser and then
 * carried over to the shared local calendar. Any failure is logged at debug level and yields null.
 */
package com.lorvoria.editlive.java2.editor.xml.b.converters;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.dv.xs.DateTimeDV;

public class DateAndTimeParser implements DateValueParser {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.date.DateAndTimeParser");

    public Date parse(String date) {
        try {
            int[] timeDateData = new Fields().fields(date);
            // Calendar months start at 0, so a parsed month of 3 becomes index 2 (March).
            utcCalendar.set(timeDateData[0], timeDateData[1] - 1, timeDateData[2], timeDateData[3], timeDateData[4], timeDateData[5]);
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
    private static class Fields extends DateTimeDV {
        int[] fields(String date) throws Exception {
            return parse(date);
        }
    }
}
