/*
 * Converts between epoch milliseconds and proleptic Gregorian UTC calendar fields using integer
 * day-count arithmetic, with no time zones or leap-second tables. of validates the fields and uses
 * daysFromCivil to build a Date. fields runs the inverse computation, and iso formats its result
 * through pad. The GPS week and time-of-week conversions shift by a leap-second count that the
 * caller passes in. A process-wide count can be reported with setReportedLeapSeconds and read with
 * gpsUtcLeapSeconds, which falls back to 18 until a value in 10-60 arrives.
 */
package nl.zendefen.core.timing;

import java.util.Date;

/**
 * Lightweight UTC calendar conversions using Gregorian calendar arithmetic on epoch milliseconds.
 */
public final class UtcTime {

    private UtcTime() {
    }

    /**
     * Unix time in milliseconds of the GPS epoch, 1980-01-06 00:00:00 UTC.
     * <p>
     * GPS time runs ahead of UTC by the number of leap seconds inserted since that epoch. <strong>WARNING:</strong>
     * Cooperative agents can report leap seconds using {@link #setReportedLeapSeconds(int, String)}. The default value
     * is only a fallback.
     */
    public static final long GPS_EPOCH_UNIX_MILLIS = 315_964_800_000L;

    /** GPS week in millisec. Helper variable for {@link #fromGpsTime(long, double, int)}. */
    public static final long MILLIS_IN_WEEK = 7L * 24 * 60 * 60 * 1000;

    /** @see #GPS_EPOCH_UNIX_MILLIS */
    public static final int DEFAULT_GPS_UTC_LEAP_SECONDS = 18;

    /**
     * 86_400_000. Every UTC day counts as exactly this long, so a leap second such as 23:59:60
     * cannot be represented.
     */
    private static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;

    /**
     * Integer.MIN_VALUE means nothing has been reported yet. setReportedLeapSeconds only stores
     * values in 10-60, so the sentinel never collides with a real count.
     */
    private static volatile int reported_leap_seconds = Integer.MIN_VALUE;
    private static volatile String reported_leap_source = "";

    /**
     * Builds a Date from UTC calendar fields.
     *
     * @param year    year
     * @param month   month (1-12)
     * @param day     day of month (1-31)
     * @param hour    hour (0-23)
     * @param minute  minute (0-59)
     * @param second  second (UTC definition, 0-59)
     * @param nanos   additional nanoseconds
     */
    public static Date of(int year, int month, int day, int hour, int minute, int second, long nanos) {

        // The day bounds depend on the month, so the month is checked first; each failed check
        // throws IllegalArgumentException naming the field.
        check(month, 1, 12, "month");
        // February 29 passes only in leap years, so of(2023, 2, 29, ...) throws while of(2024, 2,
        // 29, ...) succeeds.
        check(day, 1, daysInMonth(year, month), "day");

        check(hour, 0, 23, "hour");
        check(minute, 0, 59, "minute");
        check(second, 0, 59, "second");

        // Days since 1970-01-01, negative for earlier dates, times the day length.
        long gmt_date = daysFromCivil(year, month, day) * MILLIS_IN_DAY;
        long gmt_time = ((hour * 60L + minute) * 60 + second) * 1_000;
        // Negative nanos are clamped to 0 and any remainder below a millisecond is truncated, so
        // 1_999_999 ns adds 1 ms.
        long gmt_millis = gmt_date + gmt_time + Math.max(0, nanos) / 1_000_000;
        return new Date(gmt_millis);
    }

    /** Civil UTC date and time fields. */
    public static final class Fields {

        /**
         * Values as produced by fields(Date): month 1-12, day 1-31, hour 0-23, minute and second
         * 0-59, millis 0-999.
         */
        private final int year, month, day, hour, minute, second, millis;

        private Fields(int year, int month, int day, int hour, int minute, int second, int millis) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.millis = millis;
        }

        public int getYear() {
            return year;
        }

        public int getMonthValue() {
            return month;
        }

        public int getDayOfMonth() {
            return day;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getSecond() {
            return second;
        }

        public int getMillis() {
            return millis;
        }
    }

    /**
     * Returns the civil UTC fields of the given instant.
     */
    public static Fields fields(Date instant) {

        long gmt_millis = instant.getTime();
        // floorDiv and floorMod keep the time of day in [0, 86_399_999] for instants before 1970,
        // so -1 ms gives day -1 and time 86_399_999, which is 1969-12-31T23:59:59.999.
        long gmt_date = Math.floorDiv(gmt_millis, MILLIS_IN_DAY);
        int gmt_time = (int) Math.floorMod(gmt_millis, MILLIS_IN_DAY);

        // Inversion of daysFromCivil algorithm

        gmt_date += 719_468; // Shift epoch from 1970-01-01 to 0000-03-01

        // Splits the count into 400-year eras of 146 097 days in a March-based year. Trace for
        // instant 0: 719 468 days gives era 4, day-of-era 135 080, yoe 369, doy 306 and mp 10.
        long era = Math.floorDiv(gmt_date, 146_097);
        long doe = gmt_date - era * 146_097;
        long yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;

        // mp counts months from March as 0 to February as 11. In the trace, day = 306 - 306 + 1 =
        // 1, and mp 10 maps to month 1.
        int day = (int) (doy - (153 * mp + 2) / 5 + 1);
        int month = (int) (mp < 10 ? mp + 3 : mp - 9);
        // The computed year began in March, so January and February belong to the next civil year:
        // 369 + 1600 + 1 = 1970.
        int year = (int) (yoe + era * 400) + ((month <= 2) ? 1 : 0);

        int hour = gmt_time / (60 * 60 * 1_000);
        int minute = (gmt_time / (60 * 1_000)) % 60;
        int second = (gmt_time / 1_000) % 60;
        int millis = gmt_time % 1_000;

        return new Fields(year, month, day, hour, minute, second, millis);
    }

    /**
     * Report leap seconds for {@link #gpsUtcLeapSeconds()}. Values outside 10-60 are ignored.
     */
    public static void setReportedLeapSeconds(int seconds, String source) {
        // A value outside 10-60 leaves any earlier report and its source unchanged.
        if (seconds < 10 || seconds > 60) {
            return;
        }
        // A later valid report replaces an earlier one. No call restores the default.
        reported_leap_seconds = seconds;
        reported_leap_source = source == null ? "" : source;
    }

    /** The default value - as described at {@link #DEFAULT_GPS_UTC_LEAP_SECONDS}, unless explicitly reported.*/
    public static int gpsUtcLeapSeconds() {
        int seconds = reported_leap_seconds;
        // The volatile field is read once, so the sentinel test and the returned value agree.
        return seconds == Integer.MIN_VALUE ? DEFAULT_GPS_UTC_LEAP_SECONDS : seconds;
    }

    /**
     * Describes source of {@link #gpsUtcLeapSeconds()}. This will be the reported source, or
     * {@code 'default'}.
     */
    public static String gpsUtcLeapSecondsSource() {
        // Returns 'default' until a report is accepted, and the reported source after that, which
        // may be an empty string.
        return reported_leap_seconds == Integer.MIN_VALUE ? "default" : reported_leap_source;
    }

    /**
     * Formats the instant as ISO-8601 UTC with milliseconds, or an empty string for null.
     */
    public static String iso(Date instant) {
        if (instant == null) return "";
        Fields dt = fields(instant);
        // Capacity 24 is the output length for four-digit years; instant 0 gives
        // 1970-01-01T00:00:00.000Z.
        StringBuilder isodt = new StringBuilder(24);
        pad(isodt, dt.getYear(), 4).append('-');
        pad(isodt, dt.getMonthValue(), 2).append('-');
        pad(isodt, dt.getDayOfMonth(), 2).append('T');
        pad(isodt, dt.getHour(), 2).append(':');
        pad(isodt, dt.getMinute(), 2).append(':');
        pad(isodt, dt.getSecond(), 2).append('.');
        pad(isodt, dt.getMillis(), 3).append('Z');
        return isodt.toString();
    }

    /**
     * Converts a GPS week number and time of week to a UTC Date.
     *
     * @param wnc    full (extended) week number
     * @param tow    time of week in seconds
     * @param leapUtcGps leap-second difference between GPS and UTC epoch
     */
    public static Date fromGpsTime(long wnc, double tow, int leapUtcGps) {

        // tow is rounded to the nearest millisecond.
        long gpsUnixTimeUtc = GPS_EPOCH_UNIX_MILLIS + (wnc * MILLIS_IN_WEEK) + Math.round(tow * 1000);

        // GPS/GLONASS are defined in the GPS time standard, i.e. we have to shift this by the difference
        // between the UTC and GPS epoch, which depends on the number of leap-seconds.

        long unixTime = gpsUnixTimeUtc - (leapUtcGps * 1000L);

        // Example: week 0, tow 0 and 18 leap seconds give 315_964_782_000 ms.
        return new Date(unixTime);
    }

    /** Gets the milliseconds into the GPS week for the given UTC instant. */
    public static long gpsMillisOfWeek(Date instant, int leapUtcGps) {

        // Adds the leap seconds back, which reverses the shift in fromGpsTime when the same count
        // is used.
        long millisGpsTime = instant.getTime() + (leapUtcGps * 1000L);
        // floorMod keeps the result in [0, MILLIS_IN_WEEK) even for instants before the GPS epoch.
        return Math.floorMod(millisGpsTime - GPS_EPOCH_UNIX_MILLIS, UtcTime.MILLIS_IN_WEEK);
    }

    /**
     * Counts days from 1970-01-01 without validating its input; it is the inverse of the date part
     * of fields. Trace for 1970-01-01: the year becomes 1969, era 4, yoe 369, doy 306, doe 135
     * 080, and 4 * 146 097 + 135 080 - 719 468 = 0.
     */
    static long daysFromCivil(long year, int month, int day) {
        // January and February are months 13 and 14
        if (month <= 2)
            year = year - 1;
        long era = Math.floorDiv(year, 400);
        long yoe = (year - era * 400); // [0, 399]
        long doy = (((month > 2) ? month - 3 : month + 9) * 153L + 2) / 5 + day - 1; // [0, 365]
        long doe = 365 * yoe + yoe / 4 - yoe / 100 + doy; // [0, 146096]
        return era * 146_097 + doe - 719_468; // Away from unix epoch
    }

    private static boolean isLeapYear(long year) {
        // && binds tighter than ||, so 1900 is not a leap year and 2000 is.
        return (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0);
    }

    /**
     * In of this runs only after the month has passed its 1-12 check, so default covers exactly
     * the 31-day months.
     */
    private static int daysInMonth(long year, int month) {
        switch (month) {
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private static void check(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException("Invalid " + name + ": " + value + " (expected " + min + "-" + max + ")");
        }
    }

    /**
     * Left-pads with zeros to len digits. A longer value is appended whole, so year 12345 stays
     * 12345.
     */
    private static StringBuilder pad(StringBuilder chars, int value, int len) {
        String digits = Integer.toString(value);
        for (int i = digits.length(); i < len; i++)
            chars.append('0');
        return chars.append(digits);
    }
}
