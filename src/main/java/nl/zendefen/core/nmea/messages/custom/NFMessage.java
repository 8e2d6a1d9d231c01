/*
 * Models one custom "NF" sentence carrying a full satellite navigation solution: UTC date and time
 * with a nanosecond fraction, position, heights, speed, headings, accuracy estimates,
 * dilution-of-precision values, fix type, flags and carrier-phase status. Every value is held as
 * text in the inherited dataparts array at its FIELDOFFSET_* slot. Each setter checks its range
 * where it has one and formats the value into its slot, and each getter parses the slot back, so a
 * field must be set or received before it is read. getUnixDateTime and getUnixNanos combine the
 * seven time slots through Utils.dateTimeFromUTC.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.timing.Utils;

/**
 * NMEA NF message (custom ZendeFen message).
 */
public class NFMessage extends NMEAMessage {

    // Extra fields

    /**
     * Identifier of the sentence.
     */
    public static final String SENTENCE = "NF";

    /**
     * Number of datafields.
     */
    public static final int DATAPARTS_COUNT = 33;

    // Offsets:

    /**
     * The time of week in milliseconds.
     */
    public static final int FIELDOFFSET_TIME_OF_WEEK_MILLIS = 0;

    /**
     * The (Gregorian) calendar year (UTC).
     */
    public static final int FIELDOFFSET_YEAR = 1;

    /**
     * The month of the year (UTC).
     */
    public static final int FIELDOFFSET_MONTH = 2;

    /**
     * The day of the month (UTC).
     */
    public static final int FIELDOFFSET_DAY = 3;

    /**
     * The hour of the day (UTC).
     */
    public static final int FIELDOFFSET_HOUR = 4;

    /**
     * The minute of the hour (UTC).
     */
    public static final int FIELDOFFSET_MINUTE = 5;

    /**
     * The second of the minute (UTC).
     */
    public static final int FIELDOFFSET_SECOND = 6;

    /**
     * The accuracy estimate of the time in nanoseconds.
     */
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_TIME_NANOS = 7;

    /**
     * The fraction of the second in nanoseconds (UTC).
     */
    public static final int FIELDOFFSET_FRACTION_OF_SECOND_NANOS = 8;

    /**
     * The number of satellites used to compute the solution (integer between 0 and 64).
     */
    public static final int FIELDOFFSET_NUMBER_OF_SATELLITES = 9;

    /**
     * The longitude in decimal format (negative for the West).
     */
    public static final int FIELDOFFSET_LONGITUDE_DEGREES = 10;

    /**
     * The latitude in decimal format (negative for the South).
     */
    public static final int FIELDOFFSET_LATITUDE_DEGREES = 11;

    /**
     * The height above the ellipsoid in meters (East, North, Up).
     */
    public static final int FIELDOFFSET_HEIGHT_ABOVE_ELLIPSOID_METERS = 12;

    /**
     * Height above mean sea level in meters.
     */
    public static final int FIELDOFFSET_HEIGHT_ABOVE_MSL_METERS = 13;

    /**
     * The horizontal accuracy estimate in meters.
     */
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_HORIZONTAL_METERS = 14;

    /**
     * The vertical accuracy estimate in meters.
     */
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_VERTICAL_METERS = 15;

    /**
     * The ground speed in meters per second (> 0).
     */
    public static final int FIELDOFFSET_GROUND_SPEED_METERS_PER_SECOND = 16;

    /**
     * The heading of motion in degrees (0 - 360).
     */
    public static final int FIELDOFFSET_HEADING_OF_MOTION_DEGREES = 17;

    /**
     * The Speed accuracy estimate in meters.
     */
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_SPEED_METERS = 18;

    /**
     * The heading accuracy estimate in degrees.
     */
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_HEADING_DEGREES = 19;

    /**
     * The heading of vehicle in degrees (0 - 360).
     */
    public static final int FIELDOFFSET_HEADING_OF_VEHICLE_DEGREES = 20;

    /**
     * Geometric dilution of precision (GDOP).
     */
    public static final int FIELDOFFSET_DOP_GEOMETRIC = 21;

    /**
     * 3D Position dilution of precision (PDOP).
     */
    public static final int FIELDOFFSET_DOP_POSITION = 22;

    /**
     * Time dilution of precision (TDOP).
     */
    public static final int FIELDOFFSET_DOP_TIME = 23;

    /**
     * Vertical dilution of precision (VDOP).
     */
    public static final int FIELDOFFSET_DOP_VERTICAL = 24;

    /**
     * Horizontal dilution of precision (HDOP).
     */
    public static final int FIELDOFFSET_DOP_HORIZONTAL = 25;

    /**
     * Northing dilution of precision (NDOP).
     */
    public static final int FIELDOFFSET_DOP_NORTHING = 26;

    /**
     * The Easting dilution of precision (EDOP).
     */
    public static final int FIELDOFFSET_DOP_EASTING = 27;

    /**
     * The Fix Type (0 - 5) (0 = No fix, 1 = Dead reckoning only, 2 = 2D-fix, 3 = 3D-fix, 4 = GNSS + dead reckoning combined, 5 = Time only).
     */
    public static final int FIELDOFFSET_FIX_TYPE = 28;

    /**
     * The (GPS) fix valid flag (0 = invalid, 1 = valid).
     */
    public static final int FIELDOFFSET_FLAG_FIX_VALID = 29;

    /**
     * The differential corrections applied flag (0 = not applied, 1 = applied).
     */
    public static final int FIELDOFFSET_FLAG_DIFFERENTIAL_CORRECTIONS = 30;

    /**
     * The heading of vehicle valid flag (0 = invalid, 1 = valid).
     */
    public static final int FIELDOFFSET_FLAG_VEHICLE_HEADING_VALID = 31;

    /**
     * The carrier phase range solution status (0 = no solution, 1 = floating ambiguities, 2 = fixed ambiguities).
     */
    public static final int FIELDOFFSET_CARRIER_PHASE_RANGE_SOLUTION = 32;


    /**
     * Construct a new NFMessage.
     *
     * @param talker    The talker part of the sentence.
     * @param dataparts The datapart contents of the sentence (all fields between the first ',' and the '*').
     */
    public NFMessage(String talker, String[] dataparts) {
        // Java requires the superclass call first, so the array reaches NMEAMessage before its
        // length is checked below; the sentence identifier is always "NF" whatever the caller
        // passes.
        super(talker, SENTENCE, dataparts);

        // Arrays shorter than 33 entries are rejected so that every FIELDOFFSET_* index from 0 to
        // 32 is in bounds for the accessors; longer arrays are accepted and their extra entries
        // are never touched by this class.
        if (dataparts.length < DATAPARTS_COUNT) {
            throw new IllegalArgumentException("ZendeFen NF messages must consist of at least " + String.valueOf(DATAPARTS_COUNT) + " dataparts!");
        }
    }

    /**
     * Construct a new NFMessage.
     *
     * @param dataparts The datapart contents of the sentence (all fields between the first ',' and the '*').
     */
    public NFMessage(String[] dataparts) {
        // Delegates with an empty talker, so the same length check applies.
        this("", dataparts);
    }

    /**
     * Factory method for creating an empty instance with the correct number of dataparts set to empty string values.
     *
     * @param talker         The talker part of the sentence.
     * @param setDefaultsInt If true: the non-string fields will be set to default values.
     * @return A new instance of NFMessage with empty dataparts or default int/long values. Strings are always empty strings.
     */
    public static NFMessage makeEmpty(String talker, boolean setDefaultsInt) {
        // Sized exactly to DATAPARTS_COUNT so that the constructor's minimum-length check passes.
        String[] dataparts = new String[NFMessage.DATAPARTS_COUNT];
        // Every slot starts as the empty string rather than null; the numeric getters still throw
        // NumberFormatException on such a slot, so an instance made with setDefaultsInt false
        // needs each field set before it is read.
        Arrays.fill(dataparts, "");
        NFMessage result = new NFMessage(talker, dataparts);

        // If caller wants default values, set the non-string datafields to default values:
        if (setDefaultsInt) {
            // Each default goes through the normal setter and must pass the same range check: year
            // 0 passes the non-negative check, while month and day use 1 because their setters
            // reject 0.
            result.setYear(0);                                              // zero
            result.setMonth((byte) 1);                                      // first month (= January)
            result.setDay((byte) 1);                                        // first day (of month)
            result.setHour((byte) 0);                                       // zero
            result.setMinute((byte) 0);                                     // zero
            result.setSecond((byte) 0);                                     // zero
            result.setFractionOfSecondNanoseconds(0);                       // zero
            result.setLatitudeDegrees(0.0d);                                // zero
            result.setLongitudeDegrees(0.0d);                               // zero
            result.setAccuracyEstimateVerticalMeters(0.0f);                 // zero
            result.setAccuracyEstimateHorizontalMeters(0.0f);               // zero
            result.setTimeAccuracyEstimateNanos(0);                         // zero
            result.setSpeedAccuracyEstimateMeters(0.0f);                    // zero
            result.setHeadingAccuracyEstimateDegrees(0.0f);                 // zero
            result.setDillutionOfPrecisionHorizontal(0.0f);                 // zero
            result.setDillutionOfPrecisionEasting(0.0f);                    // zero
            result.setDillutionOfPrecisionNorthing(0.0f);                   // zero
            result.setDillutionOfPrecisionTime(0.0f);                       // zero
            result.setDillutionOfPrecisionGeometric(0.0f);                  // zero
            result.setDillutionOfPrecisionVertical(0.0f);                   // zero
            result.setDillutionOfPrecisionPosition(0.0f);                   // zero
            // The boolean setters write each of these flags as the text "0".
            result.setDifferentialCorrectionsAppliedFlag(false);            // false
            result.setFixValidFlag(false);                                  // false
            result.setVehicleHeadingValidFlag(false);                       // false
            result.setNumberOfSatellites(0);                                // zero
            // NoSolution is written as its byte code, the text "0".
            result.setCarrierPhaseRangeSolution(CarrierPhaseRangeSolution.NoSolution); // zero
            result.setFixType(FixType.NoFix);                               // zero
            result.setHeadingOfMotionDegrees(0.0f);                         // zero
            result.setHeadingOfVehicleDegrees(0.0f);                        // zero
            result.setGroundSpeedMetersPerSecond(0.0f);                     // zero
            result.setHeightAboveEllipsoidMeters(0.0f);                     // zero
            result.setHeightAboveMSLMeters(0.0f);                           // zero
            // Zero is the lowest value setTimeOfWeekMillis accepts.
            result.setTimeOfWeekMillis(0);                                  // zero
        }

        return result;
    }

    /**
     * Factory method for creating an empty instance with the correct number of dataparts set to empty string values.
     *
     * @param talker The talker part of the sentence.
     * @return A new instance of NFMessage with empty dataparts.
     */
    public static NFMessage makeEmpty(String talker) {
        // Delegates with setDefaultsInt false, so every slot stays empty and each getter throws
        // until its field is set.
        return makeEmpty(talker, false);
    }

    /**
     * Factory message for creating an empty instance with the correct number of dataparts set to empty string values. Talker is set to the empty string talker.
     *
     * @param setDefaultsInt If true: the non-string fields will be set to default values.
     * @return A new instance of NFMessage with empty dataparts.
     */
    public static NFMessage makeEmpty(boolean setDefaultsInt) {
        // Uses the empty talker; the constructor still records the sentence as "NF".
        return makeEmpty("", setDefaultsInt);
    }

    /**
     * Factory message for creating an empty instance with the correct number of dataparts set to empty string values. Talker is set to the empty string talker.
     *
     * @return A new instance of NFMessage with empty dataparts.
     */
    public static NFMessage makeEmpty() {
        // Combines both defaults: empty talker and all slots left as empty strings.
        return makeEmpty(false);
    }

    /**
     * Set the time of week in milliseconds.
     *
     * @param millis The time of week in milliseconds.
     */
    public void setTimeOfWeekMillis(long millis) {
        // Only negative values are rejected; any non-negative long is stored as its decimal text,
        // e.g. 345600000 becomes "345600000".
        if (millis < 0) throw new IllegalArgumentException("Time of week in millis cannot be lower than zero!");
        dataparts[FIELDOFFSET_TIME_OF_WEEK_MILLIS] = Long.toString(millis);
    }

    /**
     * Get the time of week in milliseconds.
     *
     * @return The time of week in milliseconds.
     */
    public long getTimeOfWeekMillis() {
        // Long.parseLong throws NumberFormatException on an empty or malformed slot; a negative
        // value received in a sentence is returned as is, since only the setter checks the sign.
        return Long.parseLong(dataparts[FIELDOFFSET_TIME_OF_WEEK_MILLIS]);
    }

    /**
     * Set the year part of the timestamp.
     *
     * @param year The (Gregorian) calendar year (UTC).
     */
    public void setYear(int year) {
        // Only negative years are rejected; 0 is accepted and is the value makeEmpty uses as its
        // default.
        if (year < 0) throw new IllegalArgumentException("Year cannot be lower than zero!");
        dataparts[FIELDOFFSET_YEAR] = Integer.toString(year);
    }

    /**
     * Get the year part of the timestamp.
     *
     * @return The (Gregorian) calendar year (UTC).
     */
    public int getYear() {
        // Integer.parseInt throws NumberFormatException on an empty or malformed slot.
        return Integer.parseInt(dataparts[FIELDOFFSET_YEAR]);
    }

    /**
     * Set the month part of the timestamp.
     *
     * @param month The month of the year (UTC).
     */
    public void setMonth(byte month) {
        // Months are one-based, 1 to 12 inclusive; both 0 and 13 throw.
        if (month < 1 || month > 12) throw new IllegalArgumentException("Month out of range!");
        dataparts[FIELDOFFSET_MONTH] = Byte.toString(month);
    }

    /**
     * Get the month part of the timestamp.
     *
     * @return The month of the year (UTC).
     */
    public byte getMonth() {
        // Byte.parseByte throws NumberFormatException on an empty slot or on text outside
        // -128..127 such as "200"; values received in a sentence are not range-checked here.
        return Byte.parseByte(dataparts[FIELDOFFSET_MONTH]);
    }

    /**
     * Set the day part of the timestamp.
     *
     * @param day The day of the month (UTC).
     */
    public void setDay(byte day) {
        // Only the general 1 to 31 range is checked, not the length of the given month, so 31
        // passes even when the month is 2 and goes unchanged to Utils.dateTimeFromUTC.
        if (day < 1 || day > 31) throw new IllegalArgumentException("Day out of range!");
        dataparts[FIELDOFFSET_DAY] = Byte.toString(day);
    }

    /**
     * Get the day part of the timestamp.
     *
     * @return The day of the month (UTC).
     */
    public byte getDay() {
        return Byte.parseByte(dataparts[FIELDOFFSET_DAY]);
    }

    /**
     * Set the hour part of the timestamp.
     *
     * @param hour The hour of the day (UTC).
     */
    public void setHour(byte hour) {
        // Hours run 0 to 23, so 24 cannot be written.
        if (hour < 0 || hour > 23) throw new IllegalArgumentException("Hour out of range!");
        dataparts[FIELDOFFSET_HOUR] = Byte.toString(hour);
    }

    /**
     * Determine if the message contains a valid time.
     *
     * @return Whether the time is valid.
     */
    public boolean getHasTime() {
        // Consults only the hour, minute and second slots through the superclass's getHasField;
        // year, month, day and the nanosecond fraction are not checked, so getUnixDateTime can
        // still throw when this returns true.
        return getHasField(FIELDOFFSET_HOUR) &&
                getHasField(FIELDOFFSET_MINUTE) &&
                getHasField(FIELDOFFSET_SECOND);
    }

    /**
     * Get the hour part of the timestamp.
     *
     * @return The hour of the day (UTC).
     */
    public byte getHour() {
        // Same parsing rule as getMonth: empty or out-of-byte-range text throws
        // NumberFormatException.
        return Byte.parseByte(dataparts[FIELDOFFSET_HOUR]);
    }

    /**
     * Set the minute part of the timestamp.
     *
     * @param minute The minute of the hour (UTC).
     */
    public void setMinute(byte minute) {
        // Minutes run 0 to 59.
        if (minute < 0 || minute > 59) throw new IllegalArgumentException("Minute out of range!");
        dataparts[FIELDOFFSET_MINUTE] = Byte.toString(minute);
    }

    /**
     * Get the minute part of the timestamp.
     *
     * @return The minute of the hour (UTC).
     */
    public byte getMinute() {
        return Byte.parseByte(dataparts[FIELDOFFSET_MINUTE]);
    }

    /**
     * Set the second part of the timestamp.
     *
     * @param second The second of the minute (UTC).
     */
    public void setSecond(byte second) {
        // The upper bound is 59, so a second value of 60 is rejected.
        if (second < 0 || second > 59) throw new IllegalArgumentException("Second out of range!");
        dataparts[FIELDOFFSET_SECOND] = Byte.toString(second);
    }

    /**
     * Get the second part of the timestamp.
     *
     * @return The second of the minute (UTC).
     */
    public byte getSecond() {
        return Byte.parseByte(dataparts[FIELDOFFSET_SECOND]);
    }

    /**
     * Set the accuracy estimate of the time in nanoseconds.
     *
     * @param nanoseconds The accuracy estimate of the time in nanoseconds.
     */
    public void setTimeAccuracyEstimateNanos(long nanoseconds) {
        // Unlike the other time setters this one has no range check, so any long, negative
        // included, is stored as given.
        dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_TIME_NANOS] = Long.toString(nanoseconds);
    }

    /**
     * Get the accuracy estimate in Nanoseconds.
     *
     * @return The accuracy estimate in Nanoseconds.
     */
    public long getTimeAccuracyEstimateNanos() {
        // Long.parseLong throws NumberFormatException on an empty slot.
        return Long.parseLong(dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_TIME_NANOS]);
    }

    /**
     * Set the nanoseconds part of the timestamp.
     *
     * @param nanoseconds The fraction of the second in nanoseconds.
     */
    public void setFractionOfSecondNanoseconds(long nanoseconds) {
        // Accepts 0 through 1_000_000_000 inclusive; any negative value throws.
        if (nanoseconds < 0 || nanoseconds > 1_000_000_000)
            throw new IllegalArgumentException("Fraction of second in nanoseconds cannot be lower than zero or greater than 1E9 nanoseconds!");
        // Stored as the full nanosecond count in decimal, e.g. "884537177".
        dataparts[FIELDOFFSET_FRACTION_OF_SECOND_NANOS] = Long.toString(nanoseconds);
    }

    /**
     * Get the nanoseconds part of the timestamp.
     *
     * @return The fraction of the second in nanoseconds (UTC).
     */
    public long getFractionOfSecondNanoseconds() {
        return Long.parseLong(dataparts[FIELDOFFSET_FRACTION_OF_SECOND_NANOS]);
    }

    /**
     * Obtain the Unix Java Date-Time object representing this instance.
     *
     * @return The Java Date-Time object.
     */
    public Date getUnixDateTime() throws ParseException {
        // Each getter parses its own slot, so an empty or malformed time field throws
        // NumberFormatException here before Utils is reached; the declared ParseException can only
        // come from Utils.dateTimeFromUTC.
        final int year = getYear();
        final byte month = getMonth();
        final byte day = getDay();
        final byte hour = getHour();
        final byte minute = getMinute();
        final byte second = getSecond();
        // Integer division truncates to whole milliseconds: 884537177 ns gives 884 ms, and
        // getUnixNanos adds back the remaining 537177 ns.
        final long millis = getFractionOfSecondNanoseconds() / 1_000_000L;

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
        final long nanos = getFractionOfSecondNanoseconds();
        // For the non-negative values the setter allows this equals nanos % 1_000_000, keeping
        // only the part below one millisecond that a Date cannot hold.
        final long nanosFraction = nanos - ((nanos / 1_000_000L) * 1_000_000L);  // For example, if nanos = 884537177, result = 537177
        // The Date holds whole milliseconds since the epoch, including the 884 ms from the
        // fraction; scaling by 1_000_000 gives nanoseconds and the remainder is added back, so a
        // Date at 1000884 ms yields 1000884000000 + 537177 = 1000884537177.
        return (getUnixDateTime().getTime() * 1_000_000L) + nanosFraction;
    }

    /**
     * Set the number of satellites used to compute the solution (integer between 0 and 64).
     *
     * @param numberOfSatellites The number of satellites used to compute the solution (integer between 0 and 64).
     */
    public void setNumberOfSatellites(int numberOfSatellites) {
        // Only the lower bound is enforced; counts above 64 are stored as given.
        if (numberOfSatellites < 0) throw new IllegalArgumentException("Number of satellites cannot be lower than zero!");
        dataparts[FIELDOFFSET_NUMBER_OF_SATELLITES] = Integer.toString(numberOfSatellites);
    }

    /**
     * Obtain the number of satellites used to compute the solution (integer between 0 and 64).
     *
     * @return The number of satellites used to compute the solution (integer between 0 and 64).
     */
    public int getNumberOfSatellites() {
        // Integer.parseInt throws NumberFormatException on an empty slot.
        return Integer.parseInt(dataparts[FIELDOFFSET_NUMBER_OF_SATELLITES]);
    }

    /**
     * Set the longitude coordinate in decimal format.
     *
     * @param longitude The longitude in decimal format (negative for the West).
     */
    public void setLongitudeDegrees(final double longitude) {
        // Double.toString gives text that Double.parseDouble reads back to the same value; very
        // small or very large magnitudes come out in exponent form such as "1.0E-5".
        dataparts[FIELDOFFSET_LONGITUDE_DEGREES] = Double.toString(longitude);
    }

    /**
     * Get the longitude part of the coordinate.
     *
     * @return The longitude in decimal format (negative for the West).
     */
    public double getLongitudeDegrees() {
        // No range check on the degrees; an empty or malformed slot throws NumberFormatException.
        return Double.parseDouble(dataparts[FIELDOFFSET_LONGITUDE_DEGREES]);
    }

    /**
     * Set the latitude coordinate in decimal format.
     *
     * @param latitude In decimal format (negative for the South).
     */
    public void setLatitudeDegrees(final double latitude) {
        // Same text format as longitude; the value is not checked against -90..90.
        dataparts[FIELDOFFSET_LATITUDE_DEGREES] = Double.toString(latitude);
    }

    /**
     * Get the latitude coordinate in decimal format.
     *
     * @return The latitude in decimal format (negative for the South).
     */
    public double getLatitudeDegrees() {
        // Double.parseDouble throws NumberFormatException on an empty slot.
        return Double.parseDouble(dataparts[FIELDOFFSET_LATITUDE_DEGREES]);
    }

    /**
     * Set the Height above the ellipsoid in meters.
     *
     * @param height Above the ellipsoid in meters.
     */
    public void setHeightAboveEllipsoidMeters(final float height) {
        // Float.toString writes the shortest text that reads back to the same float, e.g. 12.5f
        // becomes "12.5".
        dataparts[FIELDOFFSET_HEIGHT_ABOVE_ELLIPSOID_METERS] = Float.toString(height);
    }

    /**
     * Get the Height above the ellipsoid in meters.
     *
     * @return The Height above the ellipsoid in meters (East, North, Up).
     */
    public float getHeightAboveEllipsoidMeters() {
        // Float.parseFloat throws NumberFormatException on an empty slot.
        return Float.parseFloat(dataparts[FIELDOFFSET_HEIGHT_ABOVE_ELLIPSOID_METERS]);
    }

    /**
     * Set the Height above mean sea level in meters.
     *
     * @param height Above mean sea level in meters.
     */
    public void setHeightAboveMSLMeters(final float height) {
        dataparts[FIELDOFFSET_HEIGHT_ABOVE_MSL_METERS] = Float.toString(height);
    }

    /**
     * Obtain the Height above mean sea level in meters.
     *
     * @return The Height above mean sea level in meters.
     */
    public float getHeightAboveMSLMeters() {
        return Float.parseFloat(dataparts[FIELDOFFSET_HEIGHT_ABOVE_MSL_METERS]);
    }

    /**
     * Set the horizontal accuracy estimate.
     *
     * @param estimateMeters The horizontal accuracy estimate in meters.
     */
    public void setAccuracyEstimateHorizontalMeters(final float estimateMeters) {
        // The accuracy estimate setters store any float, negative ones included, without a range
        // check.
        dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_HORIZONTAL_METERS] = Float.toString(estimateMeters);
    }

    /**
     * Obtain the horizontal accuracy estimate.
     *
     * @return The horizontal accuracy estimate in meters.
     */
    public float getAccuracyEstimateHorizontalMeters() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_HORIZONTAL_METERS]);
    }

    /**
     * Set the vertical accuracy estimate.
     *
     * @param estimateMeters The vertical accuracy estimate in meters.
     */
    public void setAccuracyEstimateVerticalMeters(final float estimateMeters) {
        dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_VERTICAL_METERS] = Float.toString(estimateMeters);
    }

    /**
     * Obtain the vertical accuracy estimate.
     *
     * @return The vertical accuracy estimate in meters.
     */
    public float getAccuracyEstimateVerticalMeters() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_VERTICAL_METERS]);
    }

    /**
     * Set the ground speed in meters per second.
     *
     * @param speedMetersPerSecond The ground speed in meters per second (>= 0).
     */
    public void setGroundSpeedMetersPerSecond(final float speedMetersPerSecond) {
        // No sign check is made here, so a negative speed is stored as given.
        dataparts[FIELDOFFSET_GROUND_SPEED_METERS_PER_SECOND] = Float.toString(speedMetersPerSecond);
    }

    /**
     * Obtain the ground speed in meters per second.
     *
     * @return The ground speed in meters per second (> 0).
     */
    public float getGroundSpeedMetersPerSecond() {
        return Float.parseFloat(dataparts[FIELDOFFSET_GROUND_SPEED_METERS_PER_SECOND]);
    }

    /**
     * Set the heading of motion in degrees.
     *
     * @param headingDegrees The heading of motion in degrees (0 - 360).
     */
    public void setHeadingOfMotionDegrees(final float headingDegrees) {
        // No wrap-around or range check: 370.0f is stored as "370.0".
        dataparts[FIELDOFFSET_HEADING_OF_MOTION_DEGREES] = Float.toString(headingDegrees);
    }

    /**
     * Obtain the heading of motion in degrees.
     *
     * @return The heading of motion in degrees (0 - 360).
     */
    public float getHeadingOfMotionDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_HEADING_OF_MOTION_DEGREES]);
    }

    /**
     * Set the speed accuracy estimate.
     *
     * @param estimateMeters The speed accuracy estimate in meters.
     */
    public void setSpeedAccuracyEstimateMeters(final float estimateMeters) {
        dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_SPEED_METERS] = Float.toString(estimateMeters);
    }

    /**
     * Obtain the speed accuracy estimate.
     *
     * @return The speed accuracy estimate in meters.
     */
    public float getSpeedAccuracyEstimateMeters() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_SPEED_METERS]);
    }

    /**
     * Set the heading accuracy estimate.
     *
     * @param estimateDegrees The heading accuracy estimate in degrees.
     */
    public void setHeadingAccuracyEstimateDegrees(final float estimateDegrees) {
        dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_HEADING_DEGREES] = Float.toString(estimateDegrees);
    }

    /**
     * Obtain the heading accuracy estimate.
     *
     * @return The heading accuracy estimate in degrees.
     */
    public float getHeadingAccuracyEstimateDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_ESTIMATE_HEADING_DEGREES]);
    }

    /**
     * Set the heading of vehicle in degrees.
     *
     * @param headingDegrees The heading of vehicle in degrees (0 - 360).
     */
    public void setHeadingOfVehicleDegrees(final float headingDegrees) {
        // Stored like the heading of motion, without a range check.
        dataparts[FIELDOFFSET_HEADING_OF_VEHICLE_DEGREES] = Float.toString(headingDegrees);
    }

    /**
     * Obtain the heading of vehicle in degrees.
     *
     * @return The heading of vehicle in degrees (0 - 360).
     */
    public float getHeadingOfVehicleDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_HEADING_OF_VEHICLE_DEGREES]);
    }

    /**
     * Set the Geometric dilution of precision (GDOP).
     *
     * @param dilutionOfPrecision The Geometric dilution of precision (GDOP).
     */
    public void setDillutionOfPrecisionGeometric(final float dilutionOfPrecision) {
        // The dilution-of-precision setters store any float without a range check; makeEmpty
        // writes 0.0 into each of them.
        dataparts[FIELDOFFSET_DOP_GEOMETRIC] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Geometric dilution of precision (GDOP).
     *
     * @return The Geometric dilution of precision (GDOP).
     */
    public float getDillutionOfPrecisionGeometric() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_GEOMETRIC]);
    }

    /**
     * Set the Position dilution of precision (PDOP).
     *
     * @param dilutionOfPrecision The Position dilution of precision (PDOP).
     */
    public void setDillutionOfPrecisionPosition(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_POSITION] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Position dilution of precision (PDOP).
     *
     * @return The Position dilution of precision (PDOP).
     */
    public float getDillutionOfPrecisionPosition() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_POSITION]);
    }

    /**
     * Set the Time dilution of precision (TDOP).
     *
     * @param dilutionOfPrecision The Time dilution of precision (TDOP).
     */
    public void setDillutionOfPrecisionTime(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_TIME] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Time dilution of precision (TDOP).
     *
     * @return The Time dilution of precision (TDOP).
     */
    public float getDillutionOfPrecisionTime() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_TIME]);
    }

    /**
     * Set the Vertical dilution of precision (VDOP).
     *
     * @param dilutionOfPrecision The Vertical dilution of precision (VDOP).
     */
    public void setDillutionOfPrecisionVertical(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_VERTICAL] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Vertical dilution of precision (VDOP).
     *
     * @return The Vertical dilution of precision (VDOP).
     */
    public float getDillutionOfPrecisionVertical() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_VERTICAL]);
    }

    /**
     * Set the Horizontal dilution of precision (HDOP).
     *
     * @param dilutionOfPrecision The Horizontal dilution of precision (HDOP).
     */
    public void setDillutionOfPrecisionHorizontal(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_HORIZONTAL] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Horizontal dilution of precision (HDOP).
     *
     * @return The Horizontal dilution of precision (HDOP).
     */
    public float getDillutionOfPrecisionHorizontal() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_HORIZONTAL]);
    }

    /**
     * Set the Northing dilution of precision (NDOP).
     *
     * @param dilutionOfPrecision The Northing dilution of precision (NDOP).
     */
    public void setDillutionOfPrecisionNorthing(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_NORTHING] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Northing dilution of precision (NDOP).
     *
     * @return The Northing dilution of precision (NDOP).
     */
    public float getDillutionOfPrecisionNorthing() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_NORTHING]);
    }

    /**
     * Set the Easting dilution of precision (EDOP).
     *
     * @param dilutionOfPrecision The Easting dilution of precision (EDOP).
     */
    public void setDillutionOfPrecisionEasting(final float dilutionOfPrecision) {
        dataparts[FIELDOFFSET_DOP_EASTING] = Float.toString(dilutionOfPrecision);
    }

    /**
     * Obtain the Easting dilution of precision (EDOP).
     *
     * @return The Easting dilution of precision (EDOP).
     */
    public float getDillutionOfPrecisionEasting() {
        return Float.parseFloat(dataparts[FIELDOFFSET_DOP_EASTING]);
    }

    /**
     * Set the FixType.
     *
     * @param fixType The Fix Type.
     */
    public void setFixType(final FixType fixType) {
        // Stores the enum's byte code as text, e.g. ThreeDimensional becomes "3"; a null argument
        // throws NullPointerException on the field access.
        dataparts[FIELDOFFSET_FIX_TYPE] = Byte.toString(fixType.value);
    }

    /**
     * Obtain the FixType.
     *
     * @return The Fix Type.
     */
    public FixType getFixType() {
        // The parsed byte goes through FixType.fromByte, so a code outside 0..5 throws
        // IllegalArgumentException and an empty slot throws NumberFormatException, a subclass of
        // it.
        return FixType.fromByte(Byte.parseByte(dataparts[FIELDOFFSET_FIX_TYPE]));
    }

    /**
     * Set the FixValid flag.
     *
     * @param fixValid Whether the fix is valid.
     */
    public void setFixValidFlag(final boolean fixValid) {
        // Booleans are written as "1" or "0".
        dataparts[FIELDOFFSET_FLAG_FIX_VALID] = fixValid ? "1" : "0";
    }

    /**
     * Obtain the FixValid flag.
     *
     * @return Whether the Fix is Valid flag is set.
     */
    public boolean getFixValidFlag() {
        // Any non-zero byte reads as true, so "2" or "-1" received in a sentence counts as set;
        // text that is not a byte throws NumberFormatException.
        return Byte.parseByte(dataparts[FIELDOFFSET_FLAG_FIX_VALID]) != 0;
    }

    /**
     * Set the DifferentialCorrectionsApplied flag.
     *
     * @param differentialCorrectionsApplied Whether Differential Corrections have been applied.
     */
    public void setDifferentialCorrectionsAppliedFlag(final boolean differentialCorrectionsApplied) {
        dataparts[FIELDOFFSET_FLAG_DIFFERENTIAL_CORRECTIONS] = differentialCorrectionsApplied ? "1" : "0";
    }

    /**
     * Obtain the DifferentialCorrectionsApplied flag.
     *
     * @return Whether the Differential Corrections Applied flag is set.
     */
    public boolean getDifferentialCorrectionsAppliedFlag() {
        // Same reading rule as getFixValidFlag: any non-zero byte is true.
        return Byte.parseByte(dataparts[FIELDOFFSET_FLAG_DIFFERENTIAL_CORRECTIONS]) != 0;
    }

    /**
     * Set the VehicleHeadingValid flag.
     *
     * @param vehicleHeadingValid Whether the Vehicle Heading is valid.
     */
    public void setVehicleHeadingValidFlag(final boolean vehicleHeadingValid) {
        dataparts[FIELDOFFSET_FLAG_VEHICLE_HEADING_VALID] = vehicleHeadingValid ? "1" : "0";
    }

    /**
     * Obtain the VehicleHeadingValid flag.
     *
     * @return Whether the Vehicle Heading is valid flag is set.
     */
    public boolean getVehicleHeadingValidFlag() {
        // Same reading rule as getFixValidFlag: any non-zero byte is true.
        return Byte.parseByte(dataparts[FIELDOFFSET_FLAG_VEHICLE_HEADING_VALID]) != 0;
    }

    /**
     * Set the carrier phase range solution status.
     *
     * @param carrierPhaseRangeSolution The carrier phase range solution status.
     */
    public void setCarrierPhaseRangeSolution(final CarrierPhaseRangeSolution carrierPhaseRangeSolution) {
        // Stored as its byte code, e.g. FixedAmbiguity becomes "2".
        dataparts[FIELDOFFSET_CARRIER_PHASE_RANGE_SOLUTION] = Byte.toString(carrierPhaseRangeSolution.value);
    }

    /**
     * Obtain the carrier phase range solution status.
     *
     * @return The carrier phase range solution status (0 = no solution, 1 = floating ambiguities, 2 = fixed ambiguities).
     */
    public CarrierPhaseRangeSolution getCarrierPhaseRangeSolution() {
        // Codes outside 0..2 throw IllegalArgumentException from fromByte; an empty slot throws
        // NumberFormatException.
        return CarrierPhaseRangeSolution.fromByte(Byte.parseByte(dataparts[FIELDOFFSET_CARRIER_PHASE_RANGE_SOLUTION]));
    }

    /**
     * Represents a Fix Type.
     */
    public enum FixType {
        /**
         * These byte codes are the text that appears in the sentence slot; fromByte relies on each
         * code being unique.
         */
        NoFix((byte) 0),
        DeadReckoningOnly((byte) 1),
        TwoDimensional((byte) 2),
        ThreeDimensional((byte) 3),
        GNSSAndDeadReckoning((byte) 4),
        TimeOnly((byte) 5);

        /**
         * Read directly by setFixType when formatting the slot.
         */
        public final byte value;

        FixType(byte value) {
            this.value = value;
        }

        /**
         * Get a typed instance of the Fix Type from an integer value.
         *
         * @param value The value.
         * @return The Fix Type.
         */
        public static FixType fromByte(final byte value) {
            // Linear scan over all six constants; the first member with a matching code is
            // returned.
            for (FixType member : values()) {
                if (member.value == value) {
                    return member;
                }
            }
            // Reached for any code without a constant, e.g. 6 or -1.
            throw new IllegalArgumentException("Invalid NFMessage FixType constant!");
        }
    }

    /**
     * Represents a Carrier Phase Range Solution Status.
     */
    public enum CarrierPhaseRangeSolution {
        /**
         * Codes 0 to 2, written to the sentence as text by setCarrierPhaseRangeSolution.
         */
        NoSolution((byte) 0),
        FloatingAmbiguity((byte) 1),
        FixedAmbiguity((byte) 2);

        /**
         * Read directly by setCarrierPhaseRangeSolution when formatting the slot.
         */
        public final byte value;

        CarrierPhaseRangeSolution(byte value) {
            this.value = value;
        }

        /**
         * Get a typed instance of the Carrier Phase Range Solution Status from an integer value.
         *
         * @param value The value.
         * @return The Carrier Phase Range Solution Status.
         */
        public static CarrierPhaseRangeSolution fromByte(final byte value) {
            // Linear scan over the three constants; the matching member is returned.
            for (CarrierPhaseRangeSolution member : values()) {
                if (member.value == value) {
                    return member;
                }
            }
            // Any other code, e.g. 3, ends here.
            throw new IllegalArgumentException("Invalid carrier phase range solution constant!");
        }
    }
}
