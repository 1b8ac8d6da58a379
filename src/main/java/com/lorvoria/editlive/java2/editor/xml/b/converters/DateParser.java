package com.lorvoria.editlive.java2.editor.xml.b.converters;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.dv.xs.DateDV;

public class DateParser implements DateValueParser {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.date.DateParser");

    public Date parse(String date) {
        try {
            int[] timeDateData = new Fields().fields(date);
            // The fields are read as UTC and that instant is returned directly. The millisecond
            // field is left at zero.
            utcCalendar.clear();
            utcCalendar.set(timeDateData[0], timeDateData[1] - 1, timeDateData[2], timeDateData[3], timeDateData[4], timeDateData[5]);
            return utcCalendar.getTime();
        }
        catch (Exception e) {
            log.debug("Couldn't parse date: " + date);
        }

        // A string that won't parse gives null instead of an exception.
        return null;
    }

    // The Xerces parser of the lexical form; its protected parse(String) clashes with the one above.
    private static class Fields extends DateDV {
        int[] fields(String date) throws Exception {
            return parse(date);
        }
    }
}
