/*
 * Turns a Date into display text: the string resource ks_date_today or ks_date_yesterday filled
 * with the 24-hour time when the date falls on the current or previous calendar day, and the
 * default locale's long date otherwise.
 */
package com.evdarix.mlks.core.utilities;

import android.content.Context;

import com.evdarix.mlks.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the kiosk: "today"/"yesterday" with the time for recent dates, the full date
 * otherwise.
 */
public class KSDateFormatter {
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static KSDateFormatter sInstance;

    public static synchronized KSDateFormatter getInstance() {
        if (sInstance == null) {
            sInstance = new KSDateFormatter();
        }
        return sInstance;
    }

    /**
     * The long date of the default locale, e.g. "3 octobre 2025".
     */
    public static DateFormat getFullFormatter() {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    }

    /**
     * A date at 23:50 on the previous day gives the yesterday string with "23:50". A date two days
     * back, or any day after today, gives the long date with no time.
     */
    public String formatToYesterdayOrToday(Context context, Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (isSameDay(day, today)) {
            return context.getString(R.string.ks_date_today, time);
        } else if (isSameDay(day, yesterday)) {
            return context.getString(R.string.ks_date_yesterday, time);
        }
        return getFullFormatter().format(date);
    }

    /**
     * Compares year and day of year, so on 1 January a date from 31 December of the last year
     * still matches yesterday.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
