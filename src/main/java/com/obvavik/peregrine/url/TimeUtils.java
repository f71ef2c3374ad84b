/*
 * Calendar helpers: build a Calendar for a given date, and test whether a clock time falls in a
 * daily window that may cross midnight.
 */
package com.obvavik.peregrine.url;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtils {
    public final Calendar createCalendar(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        // The month argument is 1-based while Calendar's is 0-based. Hour, minute and second keep
        // the current time's values.
        cal.set(year, month - 1, day);

        return cal;
    }

    @SuppressLint(value="SimpleDateFormat")
    public final boolean isInTimeRange(String start, String end, String current) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date startTime = sdf.parse(start);
        Date currentTime = sdf.parse(current);
        Date endTime = sdf.parse(end);

        if(currentTime.compareTo(endTime) < 0)
            currentTime = nextDay(currentTime);
        if(startTime.compareTo(endTime) < 0)
            startTime = nextDay(startTime);
        if(currentTime.before(startTime))
            return false;

        if(currentTime.after(endTime))
            endTime = nextDay(endTime);

        return (currentTime.before(endTime));
    }

    private TimeUtils() {}

    private final Date nextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);

        return cal.getTime();
    }

    public static final TimeUtils instance = new TimeUtils();
}
