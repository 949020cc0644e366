/*
 * Formats a Date as the device's medium date, a space, then its time, with both parts shown in a
 * time zone the caller chooses.
 */
package com.wellaren.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }

    /** The date and time in the device's format, in the given time zone. */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Both formats come from the context in the default zone; each must be switched, or the
        // date and time parts could fall in different zones near midnight.
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
