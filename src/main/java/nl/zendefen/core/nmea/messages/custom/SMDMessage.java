/*
 * Reads and writes one SMD sentence, with the talker given by the caller, where every field's
 * position comes from an SMDMessageLayout instead of fixed constants. The same getter can
 * therefore read different columns depending on the layout passed at construction. Mandatory-field
 * setters write straight into the inherited dataparts array, while optional-field setters go
 * through setOrAdd, which can lengthen the message first. Time handling turns between a
 * "HH:MM:SS.mmm" string, year/month/day fields and java.util.Date. The six ZDA time-stamp fields
 * can be filled as one block from an array, a ZDAMessage or a raw sentence string.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.timing.UtcTime;

/**
 * Allows to construct and break down SMD messages.
 *
 * This is possible in a normalized/semantically abstracted form, as multiple concrete message
 * forms exist, which mainly vary in which optional fields are transmitted and what order
 * fields are transmitted in, as described by an SMDMessageLayout. The talker string is
 * supplied by the caller.
 */
public class SMDMessage extends NMEAMessage {
    public static final String SENTENCE = "SMD";

    /**
     * Lower bound only: longer arrays are accepted, and the extra positions are where the optional
     * fields live.
     */
    public static final int DATAPARTS_MIN_COUNT = 27;

    /**
     * Holds the column positions that every accessor reads through layout.FIELDOFFSET_*; it is set
     * once in the constructor and never changed afterwards.
     */
    private SMDMessageLayout layout = null;

    /**
     * Used only by optional-field setters, whose index may lie past the current end; it asks for
     * at least index + 1 fields and then writes into the array ensureFieldCount returns.
     */
    private void setOrAdd(final int index, final String value) {
        String[] backing = ensureFieldCount(index + 1);
        backing[index] = value;
    }

    /**
     * A null layout throws NullPointerException, and fewer than 27 fields throws
     * IllegalArgumentException, though only after the superclass has taken the array.
     */
    public SMDMessage(final SMDMessageLayout layout, final String talker, final String[] data) {
        super(talker, SENTENCE, data);
        this.layout = Objects.requireNonNull(layout);
        if (data.length < DATAPARTS_MIN_COUNT) {
            throw new IllegalArgumentException("SMD sentences must consist of at least " + DATAPARTS_MIN_COUNT + " fields!");
        }
    }

    /**
     * Uses an empty talker string.
     */
    public SMDMessage(final SMDMessageLayout layout, final String[] data) {
        this(layout, "", data);
    }

    public SMDMessageLayout getLayout() {
        return layout;
    }

    /**
     * Every field starts as "", so numeric getters throw NumberFormatException until their setter
     * has run; getTimeSecondsOfDay is the exception and returns 0.0 for the empty time.
     */
    public static SMDMessage makeEmpty(final SMDMessageLayout layout) {
        String[] data = new String[DATAPARTS_MIN_COUNT];
        Arrays.fill(data, "");
        return new SMDMessage(layout, data);
    }

    public static SMDMessage makeEmpty() {
        // Builds the layout with its no-argument constructor.
        return makeEmpty(new SMDMessageLayout());
    }

    public long getEventNumber() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_EVENTNR]);
    }

    public void setEventNumber(final long value) {
        // Mandatory setters write dataparts directly, so their offset must already lie inside the
        // array; unlike setOrAdd, they never grow it.
        dataparts[layout.FIELDOFFSET_EVENTNR] = Long.toString(value);
    }

    public long getEvent1Id() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_EVENT1ID]);
    }

    public void setEvent1Id(final long value) {
        dataparts[layout.FIELDOFFSET_EVENT1ID] = Long.toString(value);
    }

    public long getEvent1Time() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_EVENT1TIME]);
    }

    public void setEvent1Time(final long value) {
        dataparts[layout.FIELDOFFSET_EVENT1TIME] = Long.toString(value);
    }

    public long getEvent2Id() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_EVENT2ID]);
    }

    public void setEvent2Id(final long value) {
        dataparts[layout.FIELDOFFSET_EVENT2ID] = Long.toString(value);
    }

    public long getEvent2Time() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_EVENT2TIME]);
    }

    public void setEvent2Time(final long value) {
        dataparts[layout.FIELDOFFSET_EVENT2TIME] = Long.toString(value);
    }

    public float getLatitude() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_LATITUDE]);
    }

    public void setLatitude(final float value) {
        // Float.toString writes the shortest text that round-trips the float, so 52.1f is stored
        // as "52.1".
        dataparts[layout.FIELDOFFSET_LATITUDE] = Float.toString(value);
    }

    public float getLongitude() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_LONGITUDE]);
    }

    public void setLongitude(final float value) {
        dataparts[layout.FIELDOFFSET_LONGITUDE] = Float.toString(value);
    }

    public float getAltitude() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_ALTITUDE]);
    }

    public void setAltitude(final float value) {
        dataparts[layout.FIELDOFFSET_ALTITUDE] = Float.toString(value);
    }

    /** The year field may be absent - you may want to check this.
     * @return True if a year field is present, false otherwise.
     */
    public boolean hasYear() {
        return super.getHasField(layout.FIELDOFFSET_YEAR);
    }

    public int getYear() {
        return Integer.parseInt(dataparts[layout.FIELDOFFSET_YEAR]);
    }

    public void setYear(final int year) {
        dataparts[layout.FIELDOFFSET_YEAR] = Integer.toString(year);
    }

    public byte getMonth() {
        // Holds the month counted from 1, as written by setDateTime; getDateTime subtracts 1 for
        // Date.
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_MONTH]);
    }

    public void setMonth(final byte month) {
        dataparts[layout.FIELDOFFSET_MONTH] = Byte.toString(month);
    }

    public byte getDay() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_DAY]);
    }

    public void setDay(final byte day) {
        dataparts[layout.FIELDOFFSET_DAY] = Byte.toString(day);
    }

    public String getTimeString() {
        return dataparts[layout.FIELDOFFSET_TIME];
    }

    public void setTimeString(final String value) {
        dataparts[layout.FIELDOFFSET_TIME] = Objects.requireNonNull(value);
    }

    /**
     * Each part is range-checked first, and an out-of-range value throws IllegalArgumentException
     * before anything is written.
     */
    public void setTime(final byte hour, final byte minute, final float second) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour component out of range!");
        }

        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Minute component out of range!");
        }

        if (second < 0 || second >= 60) {
            throw new IllegalArgumentException("Second component out of range!");
        }

        // Seconds are rounded to whole milliseconds, and the clamp keeps a value such as 59.9996
        // (rounded to 60000 ms) at 59999 so the output reads "59.999" and never "60.000".
        int milliseconds =  Math.round(second * 1000.0f);
        milliseconds = Math.min(59999, milliseconds);
        final int trueSeconds = milliseconds / 1000;
        final int fractionalSeconds = milliseconds % 1000;

        // For hour 7, minute 5 and second 3.25 this gives 3250 ms and writes "07:05:03.250";
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale.
        setTimeString(String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                hour, minute, trueSeconds, fractionalSeconds));
    }


    /**
     * Returns 0.0 for a null or empty time; "5" gives 18000, and "12:30:15.5" gives 43200 + 1800 +
     * 15.5 = 45015.5.
     */
    public double getTimeSecondsOfDay()  {

        String timestring = getTimeString();

        if (timestring == null || timestring.isEmpty()) {
            return 0.0;
        }

        // hours, then optional minutes and (fractional) seconds, separated by colons
        final String[] clocked_parts = timestring.split(":");

        if (clocked_parts.length > 3) {
            throw new IllegalArgumentException("Time string must consist of no more than three parts!");
        }

        // Byte.parseByte limits hours and minutes to -128..127, so anything larger, or a
        // fractional hour, throws NumberFormatException.
        double secondsAccum = Byte.parseByte(clocked_parts[0]) * 3600.0;

        if (clocked_parts.length > 1) {
            secondsAccum += Byte.parseByte(clocked_parts[1]) * 60.0;
        };

        if (clocked_parts.length > 2) {
            secondsAccum += Double.parseDouble(clocked_parts[2]);
        };

        return secondsAccum;
    }

    public Date getDateTime() {
        // Date takes years since 1900 and a zero-based month
        Date date = new Date(Date.UTC(getYear() - 1900, getMonth() - 1, getDay(), 0, 0, 0));

        // Read after the date, so a missing or malformed year, month or day throws before the time
        // is parsed.
        final double secondsIntoday = getTimeSecondsOfDay();

        final double msIntoDay = secondsIntoday * 1000.0;

        // The deprecated Date.UTC gives midnight in UTC, matching setDateTime, and the
        // cast drops sub-millisecond parts: 45015.5 s adds 45015500 ms.
        date.setTime(date.getTime() + (long)msIntoDay);

        return date;
    }

    public void setDateTime(final Date dt) {
        Objects.requireNonNull(dt);

        // Year, month, day, hour, minute and whole seconds all come from UtcTime.fields; only the
        // millisecond part is taken from dt directly.
        final UtcTime.Fields f = UtcTime.fields(dt);

        setYear(f.getYear());
        setMonth((byte)f.getMonthValue());
        setDay((byte)f.getDayOfMonth());

        // The last three digits of the epoch milliseconds become the fraction: ...250 ms gives
        // 0.25, so second 3 becomes 3.25 and is passed to setTime.
        final float subsecond = (dt.getTime() % 1000L) * 0.001f;
        final float secondsAndSubSeconds = f.getSecond() + subsecond;

        setTime(
                (byte)f.getHour(), (byte)f.getMinute(), secondsAndSubSeconds
        );
    }

    public float getRoll() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_ROLL]);
    }

    public void setRoll(final float value) {
        dataparts[layout.FIELDOFFSET_ROLL] = Float.toString(value);
    }

    public float getPitch() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_PITCH]);
    }

    public void setPitch(final float value) {
        dataparts[layout.FIELDOFFSET_PITCH] = Float.toString(value);
    }

    public float getYaw() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_YAW]);
    }

    public void setYaw(final float value) {
        dataparts[layout.FIELDOFFSET_YAW] = Float.toString(value);
    }

    public float getHeight() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_HEIGHT]);
    }

    public void setHeight(final float value) {
        dataparts[layout.FIELDOFFSET_HEIGHT] = Float.toString(value);
    }

    public float getShutter() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_SHUTTER]);
    }

    public void setShutter(final float value) {
        dataparts[layout.FIELDOFFSET_SHUTTER] = Float.toString(value);
    }

    public float getHDOP() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_HDOP]);
    }

    public void setHDOP(final float value) {
        dataparts[layout.FIELDOFFSET_HDOP] = Float.toString(value);
    }

    public int getNumSatellites() {
        return Integer.parseInt(dataparts[layout.FIELDOFFSET_NUMBER_OF_SATELLITES]);
    }

    public void setNumSatellites(final int value) {
        dataparts[layout.FIELDOFFSET_NUMBER_OF_SATELLITES] = Integer.toString(value);
    }

    public float getSpeed() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_SPEED]);
    }

    public void setSpeed(final float value) {
        dataparts[layout.FIELDOFFSET_SPEED] = Float.toString(value);
    }

    public float getCourse() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_COURSE]);
    }

    public void setCourse(final float value) {
        dataparts[layout.FIELDOFFSET_COURSE] = Float.toString(value);
    }

    public float getHeading() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_HEADING]);
    }

    public void setHeading(final float value) {
        dataparts[layout.FIELDOFFSET_HEADING] = Float.toString(value);
    }

    // optional fields
    public boolean hasLastPPSClock() {
        return getHasField(layout.FIELDOFFSET_LAST_PPS_CLOCK);
    }

    public long getLastPPSClock() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_LAST_PPS_CLOCK]);
    }

    public void setLastPPSClock(final long value) {
        setOrAdd(layout.FIELDOFFSET_LAST_PPS_CLOCK, Long.toString(value));
    }

    public int getFixQuality() {
        return Integer.parseInt(dataparts[layout.FIELDOFFSET_FIXQUALITY]);
    }

    public void setFixQuality(final int value) {
        setOrAdd(layout.FIELDOFFSET_FIXQUALITY, Integer.toString(value));
    }

    public long getGPSAge() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_GPS_AGE]);
    }

    public void setGPSAge(final long value) {
        setOrAdd(layout.FIELDOFFSET_GPS_AGE, Long.toString(value));
    }

    public boolean hasAccelerationX() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_X);
    }

    public double getAccelerationX() {
        return Double.parseDouble(dataparts[layout.FIELDOFFSET_ACCELERATION_X]);
    }

    public void setAccelerationX(final double value) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_X, Double.toString(value));
    }

    public boolean hasAccelerationY() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_Y);
    }

    public double getAccelerationY() {
        return Double.parseDouble(dataparts[layout.FIELDOFFSET_ACCELERATION_Y]);
    }

    public void setAccelerationY(final double value) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_Y, Double.toString(value));
    }

    public boolean hasAccelerationZ() {
        return getHasField(layout.FIELDOFFSET_ACCELERATION_Z);
    }

    public double getAccelerationZ() {
        return Double.parseDouble(dataparts[layout.FIELDOFFSET_ACCELERATION_Z]);
    }

    public void setAccelerationZ(final double value) {
        setOrAdd(layout.FIELDOFFSET_ACCELERATION_Z, Double.toString(value));
    }

    public boolean hasFramePTS() {
        return getHasField(layout.FIELDOFFSET_FRAME_PTS);
    }

    public long getFramePTS() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_FRAME_PTS]);
    }

    public void setFramePTS(final long value) {
        setOrAdd(layout.FIELDOFFSET_FRAME_PTS, Long.toString(value));
    }

    public boolean hasFramePTSMs() {
        return getHasField(layout.FIELDOFFSET_FRAME_PTS_MS);
    }

    public long getFramePTSMs() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_FRAME_PTS_MS]);
    }

    public void setFramePTSMs(final long value) {
        setOrAdd(layout.FIELDOFFSET_FRAME_PTS_MS, Long.toString(value));
    }

    public boolean hasHardwareClock() {
        return getHasField(layout.FIELDOFFSET_HARDWARE_CLOCK);
    }

    public long getHardwareClock() {
        return Long.parseLong(dataparts[layout.FIELDOFFSET_HARDWARE_CLOCK]);
    }

    public void setHardwareClock(final long value) {
        setOrAdd(layout.FIELDOFFSET_HARDWARE_CLOCK, Long.toString(value));
    }

    public String getExternalSensorID() {
        return dataparts[layout.FIELDOFFSET_EXTERNAL_SENSOR_ID];
    }

    public void setExternalSensorID(final String value) {
        setOrAdd(layout.FIELDOFFSET_EXTERNAL_SENSOR_ID, value);
    }

    public void setCPUTemperatureCelsius(final float value) {
        // Stored with Float.toString, so getCPUTemperatureCelsius reads back the same float value.
        setOrAdd(layout.FIELDOFFSET_CPU_TEMPERATURE, Float.toString(value));
    }

    public float getCPUTemperatureCelsius() {
        return Float.parseFloat(dataparts[layout.FIELDOFFSET_CPU_TEMPERATURE]);
    }

    // time stamps contained in the ZDA output for applicable layouts.

    public String getZDAUTCString() {
        return dataparts[layout.FIELDOFFSET_ZDA_UTC];
    }

    public void setZDAUTCString(final String value) {
        // A null string throws NullPointerException before any field is written or added.
        setOrAdd(layout.FIELDOFFSET_ZDA_UTC, Objects.requireNonNull(value));
    }

    public byte getZDADay() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_DAY]);
    }

    public void setZDADay(final byte value) {
        // Checks only the 1..31 range, not whether the day exists in a given month.
        if (value < 1 || value > 31) {
            throw new IllegalArgumentException("ZDA day must be between 1 and 31 inclusive!");
        }
        setOrAdd(layout.FIELDOFFSET_ZDA_DAY, Byte.toString(value));
    }

    public byte getZDAMonth() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_MONTH]);
    }

    public void setZDAMonth(final byte value) {
        // Accepts 1..12, and anything else throws IllegalArgumentException before the field is
        // written.
        if (value < 1 || value > 12) {
            throw new IllegalArgumentException("ZDA Month must be between 1 and 31 inclusive!");
        }
        setOrAdd(layout.FIELDOFFSET_ZDA_MONTH, Byte.toString(value));
    }

    public int getZDAYear() {
        return Integer.parseInt(dataparts[layout.FIELDOFFSET_ZDA_YEAR]);
    }

    public void setZDAYear(final int value) {
        setOrAdd(layout.FIELDOFFSET_ZDA_YEAR, Integer.toString(value));
    }

    public byte getZDALocalOffsetHours() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS]);
    }

    public void setZDALocalOffsetHours(final byte value) {
        setOrAdd(layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS, Byte.toString(value));
    }

    public byte getZDALocalOffsetMinutes() {
        return Byte.parseByte(dataparts[layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES]);
    }

    public void setZDALocalOffsetMinutes(final byte value) {
        setOrAdd(layout.FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES, Byte.toString(value));
    }

    /**
     * Requires exactly six values and passes them with the ZDA_UTC position as the start, so the
     * layout's individual ZDA offsets must match this block for the getters to read them back.
     */
    public void setZDAFields(final String[] fields) {
        Objects.requireNonNull(fields);

        if (fields.length != ZDAMessage.FIELDCOUNT) {
            throw new IllegalArgumentException("Mismatch in ZDA field count!");
        }

        super.overwriteFields(layout.FIELDOFFSET_ZDA_UTC, Arrays.asList(fields));
    }

    /** overwrite the fields for ZDA information from another message
     * @param message the ZDAMessage from which to take time stamp data
     */
    public void setZDAFields(final ZDAMessage message) {
        // Passes the other message's backing array as is, so that message must hold exactly six
        // data parts or the count check throws.
        setZDAFields(Objects.requireNonNull(message).getDataPartsBacking());
    }

    /** overwrite the fields for ZDA information from another message.
     * This is like setZDAFields(ZDAMessage), but instead takes either a raw NMEA string
     * beginning with "$" (everything up to the first comma is skipped) or just the
     * comma-separated ZDA fields.
     * @param message the NMEA ZDA message to parse.
     */
    public void setZDAFields(final String message) {
        Objects.requireNonNull(message);
        // For "$GPZDA,123519.00,20,04,2020,00,00" everything up to and including the first comma
        // is dropped; a "$" string with no comma gets index 0 and keeps the whole text, which then
        // fails the count check.
        final String workingMessage = message.startsWith("$") ? message.substring(message.indexOf(',') + 1) : message;
        // The -1 limit keeps trailing empty fields, so "a,b,,,," splits into six entries rather
        // than two.
        final String[] fields = workingMessage.split(",", -1);
        setZDAFields(fields);
    }
}
