/*
 * Builds UTC Dates from calendar fields by delegating to UtcTime.of, and renders millisecond
 * durations as HH:mm:ss text.
 */
package nl.zendefen.core.timing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UTC date and time helper methods.
 */
public class Utils {

    private static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_TIME = "HH:mm:ss";
    private static final String FORMAT_DATE = "yyyy-MM-dd";

    private static final TimeZone tz_utc = TimeZone.getTimeZone("UTC");
    /**
     * The static block below switches these shared formatters to UTC, so their output does not
     * depend on the JVM's default zone.
     */
    private static final SimpleDateFormat sdf_utc_date = new SimpleDateFormat(FORMAT_DATE);
    private static final SimpleDateFormat sdf_utc_time = new SimpleDateFormat(FORMAT_TIME);
    private static final SimpleDateFormat sdf_utc_datetime = new SimpleDateFormat(FORMAT_DATETIME);

    static {
        // Set UTC
        for (SimpleDateFormat sdf : new SimpleDateFormat[]{sdf_utc_date, sdf_utc_time, sdf_utc_datetime})
            sdf.setTimeZone(tz_utc);
    }

    private Utils() {
    }

    /**
     * The parameters take day before month, while UtcTime.of takes month before day; the order is
     * swapped here.
     */
    public static Date dateFromUTC(int year, byte day, byte month) {
        return UtcTime.of(year, month, day, 0, 0, 0, 0);
    }

    public static Date dateTimeFromUTC(int year, byte dayOfMonth, byte month, byte hour, byte minute, byte second, long millis) {
        Date d = UtcTime.of(year, month, dayOfMonth, hour, minute, second, 0L);
        // millis is added after validation and is not range-checked, so 1500 moves the result 1.5
        // s later and a negative value moves it earlier.
        if (millis != 0) d.setTime(d.getTime() + millis);
        return d;
    }

    public static Date dateTimeFromUTC(int year, byte dayOfMonth, byte month, byte hour, byte minute, byte second) {
        return dateTimeFromUTC(year, dayOfMonth, month, hour, minute, second, 0);
    }

    /**
     * @param timeDeltaMillis time delta to be rendered as HH:mm:ss
     */
    public static String timeDeltaToShortString(long timeDeltaMillis) {
        // Example: 3_723_000 ms gives 1 h with 123 s left, then 2 min and 3 s, so 01:02:03. Hours
        // do not wrap at 24, so 90_000_000 ms gives 25:00:00.
        double timeSec = (double) timeDeltaMillis * 0.001;
        int hours = (int) (timeSec / 3600);
        double rest = timeSec - (hours * 3600.0);
        int min = (int) (rest / 60);
        rest = rest - (min * 60.0);
        long sec = (long) rest;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, min, sec);
    }

}
