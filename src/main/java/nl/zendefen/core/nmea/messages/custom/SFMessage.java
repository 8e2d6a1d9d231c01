/*
 * Models the custom "SF" sentence: a UTC date and time with a nanosecond offset, plus longitude,
 * latitude and two altitudes, held as text in eleven slots of the inherited dataparts array. Typed
 * setters range-check the time parts and format each value into its FIELDOFFSET_* slot; getters
 * parse the slots back and throw on empty ones, so an instance from makeEmpty needs each field set
 * before it is read. getUnixDateTime and getUnixNanos assemble the time through
 * Utils.dateTimeFromUTC, splitting the nanoseconds into whole milliseconds and a sub-millisecond
 * remainder.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.timing.Utils;

/**
 * NMEA SF message (custom message).
 */
public class SFMessage extends NMEAMessage {

    // Extra fields

    /**
     * Identifier of the sentence.
     */
    public static final String SENTENCE = "SF";

    /**
     * Number of datafields.
     */
    public static final int DATAPARTS_COUNT = 11;

    // Offsets:

    /**
     * The calendar year.
     */
    public static final int FIELDOFFSET_YEAR = 0;

    /**
     * The month of the year (1-12).
     */
    public static final int FIELDOFFSET_MONTH = 1;

    /**
     * The calendar day of the month (1-31).
     */
    public static final int FIELDOFFSET_DAY = 2;

    /**
     * The hour of the day (0-23).
     */
    public static final int FIELDOFFSET_HOUR = 3;

    /**
     * The minute of the hour (0-59).
     */
    public static final int FIELDOFFSET_MINUTE = 4;

    /**
     * The second of the minute (0-59).
     */
    public static final int FIELDOFFSET_SECOND = 5;

    /**
     * The nanoseconds offset to the current second.
     */
    public static final int FIELDOFFSET_NANOSECONDS = 6;

    /**
     * The longitude in decimal format (standard ellipsoid: WGS84; negative for the West).
     */
    public static final int FIELDOFFSET_LONGITUDE = 7;

    /**
     * The latitude in decimal format (standard ellipsoid: WGS84; negative for the South).
     */
    public static final int FIELDOFFSET_LATITUDE = 8;

    /**
     * The altitude in decimal meters (standard ellipsoid: WGS84).
     */
    public static final int FIELDOFFSET_ALTITUDE_WGS84 = 9;

    /**
     * The altitude in decimal meters (relative to the normalized geoid: mean sea level).
     */
    public static final int FIELDOFFSET_ALTITUDE_MSL = 10;


    /**
     * Construct a new SFMessage.
     *
     * @param talker    The talker part of the sentence.
     * @param dataparts The datapart contents of the sentence (all fields between the first ',' and the '*').
     */
    public SFMessage(String talker, String[] dataparts) {
        // Java requires the superclass call first, so the array reaches NMEAMessage before the
        // length check; the sentence identifier is always "SF".
        super(talker, SENTENCE, dataparts);

        // Fewer than 11 entries are rejected so that offsets 0 to 10 are in bounds for every
        // accessor; longer arrays are accepted and the extra entries are ignored.
        if (dataparts.length < DATAPARTS_COUNT) {
            throw new IllegalArgumentException("ZendeFen SF messages must consist of at least " + String.valueOf(DATAPARTS_COUNT) + " dataparts!");
        }
    }

    /**
     * Construct a new SFMessage.
     *
     * @param dataparts The datapart contents of the sentence (all fields between the first ',' and the '*').
     */
    public SFMessage(String[] dataparts) {
        // Delegates with an empty talker, so the same length check applies.
        this("", dataparts);
    }

    /**
     * Factory method for creating an empty instance with the correct number of dataparts set to empty string values.
     *
     * @param talker The talker part of the sentence.
     * @return A new instance of SFMessage with empty dataparts.
     */
    public static SFMessage makeEmpty(String talker) {
        // Sized exactly to 11 and filled with empty strings; unlike NFMessage there is no variant
        // that writes defaults, so every getter throws NumberFormatException until its field is
        // set.
        String[] dataparts = new String[SFMessage.DATAPARTS_COUNT];
        Arrays.fill(dataparts, "");
        return new SFMessage(talker, dataparts);
    }

    /**
     * Factory message for creating an empty instance with the correct number of dataparts set to empty string values. Talker is set to the empty string talker.
     *
     * @return A new instance of SFMessage with empty dataparts.
     */
    public static SFMessage makeEmpty() {
        // Uses the empty talker; the sentence is still recorded as "SF".
        return makeEmpty("");
    }

    /**
     * Set the year part of the timestamp.
     *
     * @param year The calendar year.
     */
    public void setYear(int year) {
        // Only negative years are rejected; 0 is accepted.
        if (year < 0) throw new IllegalArgumentException("Year cannot be lower than zero!");
        dataparts[FIELDOFFSET_YEAR] = Integer.toString(year);
    }

    /**
     * Get the year part of the timestamp.
     *
     * @return The calendar year.
     */
    public int getYear() {
        // Integer.parseInt throws NumberFormatException on an empty or malformed slot.
        return Integer.parseInt(dataparts[FIELDOFFSET_YEAR]);
    }

    /**
     * Set the month part of the timestamp.
     *
     * @param month The month of the year (1-12).
     */
    public void setMonth(byte month) {
        // Months are one-based, 1 to 12 inclusive.
        if (month < 1 || month > 12) throw new IllegalArgumentException("Month (one-based) out of range!");
        dataparts[FIELDOFFSET_MONTH] = Byte.toString(month);
    }

    /**
     * Get the month part of the timestamp.
     *
     * @return The month of the year (1-12).
     */
    public byte getMonth() {
        // Byte.parseByte throws on an empty slot or on text outside -128..127; received values are
        // not range-checked.
        return Byte.parseByte(dataparts[FIELDOFFSET_MONTH]);
    }

    /**
     * Set the day part of the timestamp.
     *
     * @param day The calendar day of the month (1-31).
     */
    public void setDay(byte day) {
        // Only the general 1 to 31 range is checked, not the length of the given month.
        if (day < 1 || day > 31) throw new IllegalArgumentException("Day (one-based) out of range!");
        dataparts[FIELDOFFSET_DAY] = Byte.toString(day);
    }

    /**
     * Get the day part of the timestamp.
     *
     * @return The calendar day of the month (1-31).
     */
    public byte getDay() {
        return Byte.parseByte(dataparts[FIELDOFFSET_DAY]);
    }

    /**
     * Set the hour part of the timestamp.
     *
     * @param hour The hour of the day (0-23).
     */
    public void setHour(byte hour) {
        // Hours run 0 to 23.
        if (hour < 0 || hour > 23) throw new IllegalArgumentException("Hour out of range!");
        dataparts[FIELDOFFSET_HOUR] = Byte.toString(hour);
    }

    /**
     * Get the hour part of the timestamp.
     *
     * @return The hour of the day (0-23).
     */
    public byte getHour() {
        // Same parsing rule as getMonth.
        return Byte.parseByte(dataparts[FIELDOFFSET_HOUR]);
    }

    /**
     * Set the minute part of the timestamp.
     *
     * @param minute The minute of the hour (0-59).
     */
    public void setMinute(byte minute) {
        // Minutes run 0 to 59.
        if (minute < 0 || minute > 59) throw new IllegalArgumentException("Minute out of range!");
        dataparts[FIELDOFFSET_MINUTE] = Byte.toString(minute);
    }

    /**
     * Get the minute part of the timestamp.
     *
     * @return The minute of the hour (0-59).
     */
    public byte getMinute() {
        return Byte.parseByte(dataparts[FIELDOFFSET_MINUTE]);
    }

    /**
     * Set the second part of the timestamp.
     *
     * @param second The second of the minute (0-59).
     */
    public void setSecond(byte second) {
        // The upper bound is 59, so 60 is rejected.
        if (second < 0 || second > 59) throw new IllegalArgumentException("Second out of range!");
        dataparts[FIELDOFFSET_SECOND] = Byte.toString(second);
    }

    /**
     * Get the second part of the timestamp.
     *
     * @return The second of the minute (0-59).
     */
    public byte getSecond() {
        return Byte.parseByte(dataparts[FIELDOFFSET_SECOND]);
    }

    /**
     * Set the nanoseconds part of the timestamp.
     *
     * @param nanoseconds The nanoseconds offset to the current second (0-1000000000).
     */
    public void setNanoseconds(long nanoseconds) {
        // Accepts 0 through 1_000_000_000 inclusive; negative values throw.
        if (nanoseconds < 0 || nanoseconds > 1_000_000_000L)
            throw new IllegalArgumentException("Nanoseconds out of range!");
        dataparts[FIELDOFFSET_NANOSECONDS] = Long.toString(nanoseconds);
    }

    /**
     * Get the nanoseconds part of the timestamp.
     *
     * @return The nanoseconds offset to the current second.
     */
    public long getNanoseconds() {
        return Long.parseLong(dataparts[FIELDOFFSET_NANOSECONDS]);
    }

    /**
     * Obtain the Unix Java Date-Time object representing this instance.
     *
     * @return The Java Date-Time object.
     */
    public Date getUnixDateTime() throws ParseException {
        // An empty or malformed time slot throws NumberFormatException here; the declared
        // ParseException can only come from Utils.dateTimeFromUTC.
        final int year = getYear();
        final byte month = getMonth();
        final byte day = getDay();
        final byte hour = getHour();
        final byte minute = getMinute();
        final byte second = getSecond();
        // Integer division truncates: 250000999 ns gives 250 ms, and getUnixNanos adds back the
        // remaining 999 ns.
        final long millis = getNanoseconds() / 1_000_000L;

        // Return date-time object:
        return Utils.dateTimeFromUTC(year, day, month, hour, minute, second, millis);
    }

    /**
     * Obtain this timestamp as Unix epoch-based number of nanoseconds.
     * (Unix epoch = date and time the Unix system started counting from, - without leap seconds; is/was on 1 January 1970, at 00:00:00) (UTC).
     *
     * @return Nanoseconds since Unix epoch.
     */
    public long getUnixNanos() throws ParseException {
        final long nanos = getNanoseconds();
        // For the non-negative values the setter allows this equals nanos % 1_000_000, the part
        // below one millisecond.
        final long nanosFraction = nanos - ((nanos / 1_000_000L) * 1_000_000L);  // For example, if nanos = 884537177, result = 537177
        // The Date holds whole milliseconds since the epoch; scaling by 1_000_000 and adding the
        // remainder restores full precision, so a Date at 1250 ms with nanos 250000999 yields
        // 1250000000 + 999 = 1250000999.
        return (getUnixDateTime().getTime() * 1_000_000L) + nanosFraction;
    }

    /**
     * Set the longitude coordinate in decimal format.
     *
     * @param longitude The longitude in decimal format (standard ellipsoid: WGS84; negative for the West).
     */
    public void setLongitudeDegrees(final double longitude) {
        // Double.toString gives text that Double.parseDouble reads back to the same value; no
        // range check is made on the degrees.
        dataparts[FIELDOFFSET_LONGITUDE] = Double.toString(longitude);
    }

    /**
     * Get the longitude part of the coordinate.
     *
     * @return The longitude in decimal format (standard ellipsoid: WGS84; negative for the West).
     */
    public double getLongitudeDegrees() {
        // Double.parseDouble throws NumberFormatException on an empty slot.
        return Double.parseDouble(dataparts[FIELDOFFSET_LONGITUDE]);
    }

    /**
     * Set the latitude coordinate in decimal format.
     *
     * @param latitude In decimal format (standard ellipsoid: WGS84; negative for the South).
     */
    public void setLatitudeDegrees(final double latitude) {
        // Same text format as longitude; the value is not checked against -90..90.
        dataparts[FIELDOFFSET_LATITUDE] = Double.toString(latitude);
    }

    /**
     * Get the latitude coordinate in decimal format.
     *
     * @return The latitude in decimal format (standard ellipsoid: WGS84; negative for the South).
     */
    public double getLatitudeDegrees() {
        return Double.parseDouble(dataparts[FIELDOFFSET_LATITUDE]);
    }

    /**
     * Set the altitude coordinate in meters (WGS84).
     *
     * @param altitude The altitude in decimal meters (standard ellipsoid: WGS84).
     */
    public void setAltitudeWGS84(final double altitude) {
        // Both altitudes are kept as double and read back to the same value; there is no range or
        // sign check.
        dataparts[FIELDOFFSET_ALTITUDE_WGS84] = Double.toString(altitude);
    }

    /**
     * Get the altitude coordinate in meters (WGS84).
     *
     * @return The altitude in decimal meters (standard ellipsoid: WGS84).
     */
    public double getAltitudeWGS84() {
        // Double.parseDouble throws NumberFormatException on an empty slot.
        return Double.parseDouble(dataparts[FIELDOFFSET_ALTITUDE_WGS84]);
    }

    /**
     * Set the altitude coordinate in meters (relative to Mean Sea Level).
     *
     * @param altitude The altitude in decimal meters (relative to the normalized geoid: mean sea level).
     */
    public void setAltitudeMSL(final double altitude) {
        // Stored like the WGS84 altitude, without a range or sign check.
        dataparts[FIELDOFFSET_ALTITUDE_MSL] = Double.toString(altitude);
    }

    /**
     * Get the altitude coordinate in meters (relative to Mean Sea Level).
     *
     * @return The altitude in decimal meters (relative to the normalized geoid: mean sea level).
     */
    public double getAltitudeMSL() {
        // Double.parseDouble throws NumberFormatException on an empty slot.
        return Double.parseDouble(dataparts[FIELDOFFSET_ALTITUDE_MSL]);
    }
}
