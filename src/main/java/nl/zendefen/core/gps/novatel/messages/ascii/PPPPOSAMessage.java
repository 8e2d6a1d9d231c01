/*
 * Reads the position solution of a PPPPOSA log from the data fields of an already parsed ASCII
 * message, implementing IPositionMessage. The constructor only checks that there are exactly 21
 * data fields. Every getter then fetches its field by index and converts it on each call, so bad
 * text surfaces as a parsing exception when the getter is called. Enums come from their ASCII
 * parsers, and the two bit fields are decoded from hexadecimal text.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.bitfields.GPSGLONASSSignalMask;
import nl.zendefen.core.gps.novatel.bitfields.GalileoBeiDouSignalMask;
import nl.zendefen.core.gps.novatel.enums.DatumID;
import nl.zendefen.core.gps.novatel.enums.PositionVelocityType;
import nl.zendefen.core.gps.novatel.enums.SolutionStatus;
import nl.zendefen.core.gps.novatel.messages.interfaces.IPositionMessage;
import nl.zendefen.core.utils.Hex;

@SuppressWarnings("unused")
public class PPPPOSAMessage extends NovatelASCIIMessage implements IPositionMessage {
    public static final String SENTENCE = "PPPPOSA";
    /**
     * The count is compared after String.split has dropped trailing empty fields, so a sentence
     * ending in empty fields has fewer fields and is rejected.
     */
    public static final int FIELDCOUNT = 21;

    public static final int FIELDOFFSET_SOLUTION_STATUS = 0;
    public static final int FIELDOFFSET_POSITION_TYPE = 1;
    public static final int FIELDOFFSET_LATITUDE = 2;
    public static final int FIELDOFFSET_LONGITUDE = 3;
    public static final int FIELDOFFSET_HEIGHT_MSL = 4;
    public static final int FIELDOFFSET_UNDULATION = 5;
    public static final int FIELDOFFSET_DATUM_ID = 6;
    public static final int FIELDOFFSET_STDDEV_LATITUDE = 7;
    public static final int FIELDOFFSET_STDDEV_LONGITUDE = 8;
    public static final int FIELDOFFSET_STDDEV_HEIGHT = 9;
    public static final int FIELDOFFSET_BASE_STATION_ID = 10;
    public static final int FIELDOFFSET_DIFFERENTIAL_AGE_SECONDS = 11;
    public static final int FIELDOFFSET_SOLUTION_AGE_SECONDS = 12;
    public static final int FIELDOFFSET_NUM_SATELLITES_TRACKED = 13;
    public static final int FIELDOFFSET_NUM_SATELLITES_IN_SOLUTION = 14;
    public static final int FIELDOFFSET_NUM_SATELLITES_L1E1B1 = 15;
    public static final int FIELDOFFSET_NUM_SATELLITES_MULTI_SV = 16;
    /**
     * Offsets 17 and 19 have no accessor in this class.
     */
    public static final int FIELDOFFSET_EXTENDED_SOLUTION_STATUS = 18;
    public static final int FIELDOFFSET_GPSGLONASS_SIGNAL_MASK = 20;

    public PPPPOSAMessage(@NotNull NovatelASCIIMessage templateMessage) {
        super(templateMessage);
        // Throws IllegalArgumentException, which parse passes on to its caller.
        if(getFieldCount() != FIELDCOUNT)
            throw new IllegalArgumentException("PPPPOSA messages must always consist of " + FIELDCOUNT + " fields!");
    }

    @NotNull
    @Override
    public SolutionStatus getSolutionStatus() {
        // Delegates to the enum's string parser, which decides what happens with unknown text.
        return SolutionStatus.fromString(getField(FIELDOFFSET_SOLUTION_STATUS));
    }

    @NotNull
    @Override
    public PositionVelocityType getPositionType() {
        return PositionVelocityType.fromAscii(getField(FIELDOFFSET_POSITION_TYPE));
    }

    @Override
    public double getLatitudeDegrees() {
        return Double.parseDouble(getField(FIELDOFFSET_LATITUDE));
    }

    @Override
    public double getLongitudeDegrees() {
        return Double.parseDouble(getField(FIELDOFFSET_LONGITUDE));
    }

    @Override
    public double getHeightMSLMetres() {
        return Double.parseDouble(getField(FIELDOFFSET_HEIGHT_MSL));
    }

    @Override
    public float getUndulation() {
        return Float.parseFloat(getField(FIELDOFFSET_UNDULATION));
    }

    @NotNull
    @Override
    public DatumID getDatumID() {
        return DatumID.fromAscii(getField(FIELDOFFSET_DATUM_ID));
    }

    @Override
    public float getLatitudeStdDev() {
        return Float.parseFloat(getField(FIELDOFFSET_STDDEV_LATITUDE));
    }

    @Override
    public float getLongitudeStdDev() {
        return Float.parseFloat(getField(FIELDOFFSET_STDDEV_LONGITUDE));
    }

    @Override
    public float getHeightStdDev() {
        return Float.parseFloat(getField(FIELDOFFSET_STDDEV_HEIGHT));
    }

    @NotNull
    @Override
    public String getBaseStationID() {
        // Returned as raw text, without conversion.
        return getField(FIELDOFFSET_BASE_STATION_ID);
    }

    @Override
    public float getDifferentialAgeSeconds() {
        return Float.parseFloat(getField(FIELDOFFSET_DIFFERENTIAL_AGE_SECONDS));
    }

    @Override
    public float getSolutionAgeSeconds() {
        return Float.parseFloat(getField(FIELDOFFSET_SOLUTION_AGE_SECONDS));
    }

    @Override
    public short getNumberOfSatellitesTracked() {
        // Short.parseShort throws NumberFormatException for values outside -32768..32767 and for
        // any decimal point.
        return Short.parseShort(getField(FIELDOFFSET_NUM_SATELLITES_TRACKED));
    }

    @Override
    public short getNumberOfSatellitesInSolution() {
        return Short.parseShort(getField(FIELDOFFSET_NUM_SATELLITES_IN_SOLUTION));
    }

    public short getNumberOfSatellitesL1E1B1() {
        return Short.parseShort(getField(FIELDOFFSET_NUM_SATELLITES_L1E1B1));
    }

    public short getNumberOfSatellitesMultiFreq() {
        return Short.parseShort(getField(FIELDOFFSET_NUM_SATELLITES_MULTI_SV));
    }

    @NotNull
    @Override
    public ExtendedSolutionStatus getExtendedSolutionStatus() {
        // The decoded value is cast to byte, which keeps only its low eight bits: a decoded 0x1A3
        // becomes 0xA3.
        return new ExtendedSolutionStatus((byte)Hex.decodeHexInt(getField(FIELDOFFSET_EXTENDED_SOLUTION_STATUS)));
    }

    @NotNull
    @Override
    public GPSGLONASSSignalMask getGPSGLONASSSignalMask() {
        // Uses the same low-byte cast as the extended solution status.
        return new GPSGLONASSSignalMask((byte)Hex.decodeHexInt(getField(FIELDOFFSET_GPSGLONASS_SIGNAL_MASK)));
    }

    @Nullable
    @Override
    public GalileoBeiDouSignalMask getGalileoBeiDouSignalMask() {
        return null; // In this message, there is no support for Galileo/Beidou signal use
    }
}
