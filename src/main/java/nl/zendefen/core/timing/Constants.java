/*
 * Shared time conversion constants; the private constructor keeps the class from being
 * instantiated, and UTC_EPOCH is the Date at zero milliseconds.
 */
package nl.zendefen.core.timing;

import java.util.Date;

/**
 * Useful time constants.
 */
public class Constants {

    private Constants() { }

    public static final long MILLIS_IN_DAY = 86400000L;
    public static final long SECONDS_IN_DAY = 86400L;
    public static final long MILLIS_IN_WEEK = 604800000L;
    public static final long SECONDS_IN_WEEK = 604800L;
    public static final long SECONDS_IN_HOUR = 3600L;
    public static final Date UTC_EPOCH = new Date(0L);

}
