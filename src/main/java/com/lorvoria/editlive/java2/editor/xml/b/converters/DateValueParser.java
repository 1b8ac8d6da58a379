/*
 * Parses schema date or time text into a Date; implementers share these two static calendars.
 */
package com.lorvoria.editlive.java2.editor.xml.b.converters;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public interface DateValueParser {
    Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("Z"));
    Calendar localCalendar = Calendar.getInstance();
    Date parse(String date);
}
