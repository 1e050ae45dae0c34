/*
 * Turns a Date into a UTC timestamp string with milliseconds.
 */
package app.engage.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as ISO-8601 in UTC, e.g. 2024-01-31T09:15:00.000Z.
 */
public class DateFormatter {
    public static String format(Date date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal Z is correct only because the zone is set to UTC here.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }
}
