/*
 * Wraps one comma-separated sentence with talker "SM" and sentence "ACC" carrying motion,
 * orientation, magnetometer, satellite-positioning, wheel-tick and sample-timing values. The
 * constructor hands the raw field array to NMEAMessage and then rejects any array whose length is
 * not exactly FIELDCOUNT. After that, every getter is read-only and parses the string at one fixed
 * index of the inherited dataparts array on each call. Nothing is cached and there are no setters,
 * so the values always reflect whatever dataparts holds.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.util.Date;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class SMACCMessage extends NMEAMessage {
    /**
     * Passed with SENTENCE to the superclass constructor for every instance; this class never sets
     * a talker of its own choosing.
     */
    public static final String TALKER = "SM";
    public static final String SENTENCE = "ACC";

    /**
     * Zero-based indices into dataparts, each read by exactly one getter; changing a value moves
     * which field that getter parses.
     */
    public static final int FIELDOFFSET_TIME_UTC = 0;
    public static final int FIELDOFFSET_ACCEL_X_MS2= 1;
    public static final int FIELDOFFSET_ACCEL_Y_MS2 = 2;
    public static final int FIELDOFFSET_ACCEL_Z_MS2 = 3;
    public static final int FIELDOFFSET_ROT_X_DEGS = 4;
    public static final int FIELDOFFSET_ROT_Y_DEGS = 5;
    public static final int FIELDOFFSET_ROT_Z_DEGS = 6;
    public static final int FIELDOFFSET_VEL_X_MPSEC = 7;
    public static final int FIELDOFFSET_VEL_Y_MPSEC = 8;
    public static final int FIELDOFFSET_VEL_Z_MPSEC = 9;
    public static final int FIELDOFFSET_MAGNETO_X_NORMALIZED = 10;
    public static final int FIELDOFFSET_MAGNETO_Y_NORMALIZED = 11;
    public static final int FIELDOFFSET_MAGNETO_Z_NORMALIZED = 12;
    public static final int FIELDOFFSET_WGS84_LAT = 13;
    public static final int FIELDOFFSET_WGS84_LON = 14;
    public static final int FIELDOFFSET_WGS84_ALT = 15;
    public static final int FIELDOFFSET_MSL_ALT = 16;
    public static final int FIELDOFFSET_DOP_HORIZONTAL = 17;
    public static final int FIELDOFFSET_DOP_VERTICAL = 18;
    public static final int FIELDOFFSET_SATELLITE_COUNT = 19;
    public static final int FIELDOFFSET_WHEEL_TICKS = 20;
    public static final int FIELDOFFSET_SAMPLE_TIME_THIS = 21;
    public static final int FIELDOFFSET_SAMPLE_TIME_MARKER = 22;

    /**
     * Exact array length the constructor demands, so a shorter or longer array is rejected even if
     * it covers every index the getters read.
     */
    public static final int FIELDCOUNT= 37;

    /**
     * The length check runs only after super(...) has already received data, and a mismatch ends
     * construction with IllegalArgumentException.
     */
    public SMACCMessage(String[] data)  {
        super(TALKER, SENTENCE, data);

        if (data.length != FIELDCOUNT) {
            throw new IllegalArgumentException("ZendeFen SMACC messages must consist of 14 fields!");
        }
    }

    /**
     * Parses the field on every call, so an empty or non-numeric field throws
     * NumberFormatException here rather than at construction.
     */
    public double getUTCTimeSeconds() {
        return Double.parseDouble(dataparts[FIELDOFFSET_TIME_UTC]);
    }

    public Date getUTCTime() {
        // The multiplication applies before the cast, so the fraction is kept: 12.9 becomes
        // 12900 ms, which Date treats as milliseconds since the epoch.
        long msec = (long)(getUTCTimeSeconds() * 1000L);
        return new Date(msec);
    }

    public double getAccelerationXMetersPerSecondSquared() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ACCEL_X_MS2]);
    }

    public double getAccelerationYMetersPerSecondSquared() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ACCEL_Y_MS2]);
    }

    public double getAccelerationZMetersPerSecondSquared() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ACCEL_Z_MS2]);
    }

    public double getRateOfTurnXDegreesPerSec() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ROT_X_DEGS]);
    }

    public double getRateOfTurnYDegreesPerSec() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ROT_Y_DEGS]);
    }

    public double getRateOfTurnZDegreesPerSec() {
        return Double.parseDouble(dataparts[FIELDOFFSET_ROT_Z_DEGS]);
    }

    public double getVelocityXMetersPerSecond() {
        return Double.parseDouble(dataparts[FIELDOFFSET_VEL_X_MPSEC]);
    }

    public double getVelocityYMetersPerSecond() {
        return Double.parseDouble(dataparts[FIELDOFFSET_VEL_Y_MPSEC]);
    }

    public double getVelocityZMetersPerSecond() {
        return Double.parseDouble(dataparts[FIELDOFFSET_VEL_Z_MPSEC]);
    }

    public double getMagneticFieldXNormalized() {
        return Double.parseDouble(dataparts[FIELDOFFSET_MAGNETO_X_NORMALIZED]);
    }

    public double getMagneticFieldYNormalized() {
        return Double.parseDouble(dataparts[FIELDOFFSET_MAGNETO_Y_NORMALIZED]);
    }

    public double getMagneticFieldZNormalized() {
        return Double.parseDouble(dataparts[FIELDOFFSET_MAGNETO_Z_NORMALIZED]);
    }

    public double getGNSSLongitudeDegrees() {
        return Double.parseDouble(dataparts[FIELDOFFSET_WGS84_LON]);
    }

    public double getGNSSLatitudeDegrees() {
        return Double.parseDouble(dataparts[FIELDOFFSET_WGS84_LAT]);
    }

    public double getGNSSAltitudeWGS84Meters() {
        return Double.parseDouble(dataparts[FIELDOFFSET_WGS84_ALT]);
    }

    public double getGNSSAltitudeMSLMeters() {
        return Double.parseDouble(dataparts[FIELDOFFSET_MSL_ALT]);
    }

    public double getDillutionOfPrecisionHorizontal() {
        return Double.parseDouble(dataparts[FIELDOFFSET_DOP_HORIZONTAL]);
    }

    public double getDillutionOfPrecisionVertical() {
        return Double.parseDouble(dataparts[FIELDOFFSET_DOP_VERTICAL]);
    }

    /**
     * Integer.parseInt accepts only whole numbers, so a field such as "7.0" throws
     * NumberFormatException.
     */
    public int getSatelliteCount() {
        return Integer.parseInt(dataparts[FIELDOFFSET_SATELLITE_COUNT]);
    }

    /**
     * Long.parseLong also rejects decimal points, so these counter fields must be written as whole
     * numbers.
     */
    public long getWheelTickCounter() {
        return Long.parseLong(dataparts[FIELDOFFSET_WHEEL_TICKS]);
    }

    public long getCurrentSampleTimeTicks() {
        return Long.parseLong(dataparts[FIELDOFFSET_SAMPLE_TIME_THIS]);
    }

    public long getLastMarkerSampleTimeTicks() {
        return Long.parseLong(dataparts[FIELDOFFSET_SAMPLE_TIME_MARKER]);
    }

}
