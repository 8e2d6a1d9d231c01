/*
 * Decodes a UBX NAV-PVT frame into the time, fix, position, velocity, heading and
 * magnetic-declination values carried in its payload. The inherited UBXFrame constructor does the
 * framing, and this constructor then accepts only frames with class 1, id 7 and a 92-byte payload.
 * Each getter reads its value straight from getPayload() at a fixed offset, using the Binary
 * helpers for little-endian fields. Flag getters take bits out of one status byte or word. Degree
 * getters scale the raw integer getters. The nested enums map small numeric codes to names and
 * throw on any code they do not list.
 */
package nl.zendefen.core.gps.ubx.protocol.nav;

import nl.zendefen.core.gps.ubx.protocol.MessageClassId;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Binary;

/**
 * Holds no state beyond what UBXFrame keeps, so every getter decodes the payload again on each
 * call.
 */
public class NavPvt extends UBXFrame {

    /** UBX message ID for the nav-pvt message */
    public static final short MESSAGE_ID = 7;

    // UTC time information
    public static final int FIELDOFFSET_TIMEOFWEEK = 0;
    /**
     * Year is two bytes (offsets 4 and 5), which is why month starts at 6 and the following
     * one-byte fields run up to second at 10.
     */
    public static final int FIELDOFFSET_YEAR = 4;
    public static final int FIELDOFFSET_MONTH = 6;
    public static final int FIELDOFFSET_DAY = 7;
    public static final int FIELDOFFSET_HOUR = 8;
    public static final int FIELDOFFSET_MINUTE = 9;
    public static final int FIELDOFFSET_SECOND = 10;
    /**
     * These bit offsets index the one-byte flags at FIELDOFFSET_TIME_VALIDITY_FLAGS; the getters
     * below shift by them.
     */
    public static final int BITOFFSET_TIME_VALIDITY_DATE = 0;
    public static final int BITOFFSET_TIME_VALIDITY_TIME = 1;
    public static final int BITOFFSET_TIME_VALIDITY_FULLY_RESOLVED = 2;
    public static final int BITOFFSET_TIME_VALIDITY_MAGNETIC_DECLINATION = 3;
    /**
     * The flags byte sits between second (10) and the four-byte time accuracy field at 12.
     */
    public static final int FIELDOFFSET_TIME_VALIDITY_FLAGS = 11;
    public static final int FIELDOFFSET_TIME_ACCURACY_ESTIMATE = 12;
    public static final int FIELDOFFSET_NANOSECONDS = 16;
    /**
     * Offset 22 places this byte between the fix status flags (21) and the satellite count (23).
     */
    public static final int FIELDOFFSET_UTC_CONFIRMATION_FLAGS = 22;
    /**
     * Confirmation uses the top three bits of the byte: bit 5 says whether bits 6 and 7 carry
     * meaning.
     */
    public static final int BITOFFSET_UTCCONFIRMATION_DATE_VALIDITY_CONFIRMED = 6;
    public static final int BITOFFSET_UTCCONFIRMATION_TIME_VALIDITY_CONFIRMED = 7;
    public static final int BITOFFSET_UTCCONFIRMATION_CONFIRMATION_AVAILABLE = 5;

    // GPS fix data
    public static final int FIELDOFFSET_FIXTYPE = 20;
    /**
     * Status byte read by getFixTypeFlags; it directly follows the fix type byte at 20.
     */
    public static final int FIELDOFFSET_FIX_STATUS_FLAGS = 21;
    public static final int FIELDOFFSET_NUM_SATELLITES = 23;
    public static final int BITOFFSET_FIXSTATUS_GNSSFIXOK = 0;
    public static final int BITOFFSET_FIXSTATUS_DIFFERENTIAL_CORRECTIONS_APPLIED = 1;
    /**
     * Power save state is a three-bit field starting at bit 2 (bits 2 to 4), not a single flag.
     */
    public static final int BITOFFSET_FIXSTATUS_POWERSAVEMODE_STATE = 2;
    public static final int BITOFFSET_FIXSTATUS_HEADING_VALID = 5;
    /**
     * Carrier solution status is a two-bit field in bits 6 and 7.
     */
    public static final int BITOFFSET_FIXSTATUS_CARRIER_SOLUTION_STATUS = 6;

    // Position
    public static final int FIELDOFFSET_LONGITUDE = 24;
    /**
     * Longitude, latitude and both heights are consecutive four-byte signed fields starting at 24.
     */
    public static final int FIELDOFFSET_LATITUDE = 28;
    public static final int FIELDOFFSET_HEIGHT = 32;
    public static final int FIELDOFFSET_HEIGHT_MSL = 36;
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_HORIZONTAL = 40;
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE_VERTICAL = 44;
    /**
     * Position DOP is a two-byte unsigned value at 76, and the two-byte flags word follows at 78.
     */
    public static final int FIELDOFFSET_POSITION_DELUSION_OF_PRECISION = 76;
    public static final int FIELDOFFSET_POSITION_VALIDITY_FLAGS = 78;
    public static final int BITOFFSET_POSITIONCONFIRMATION_LONLATHEIGHT_IS_INVALID = 0;
    /**
     * Correction age is a four-bit code in bits 1 to 4 of the flags word, not a single bit.
     */
    public static final int BITOFFSET_POSITIONCONFIRMATION_LAST_CORRECTION_AGE = 1;

    // Velocity
    public static final int FIELDOFFSET_NED_NORTH_VELOCITY = 48;
    /**
     * North, east and down velocities are consecutive four-byte signed fields from 48, followed by
     * ground speed at 60.
     */
    public static final int FIELDOFFSET_NED_EAST_VELOCITY = 52;
    public static final int FIELDOFFSET_NED_DOWN_VELOCITY = 56;
    public static final int FIELDOFFSET_GROUND_SPEED = 60;
    public static final int FIELDOFFSET_HEADING_OF_MOTION = 64;
    public static final int FIELDOFFSET_SPEED_ACCURACY_ESTIMATE = 68;
    public static final int FIELDOFFSET_HEADING_ACCURACY_ESTIMATE = 72;
    /**
     * Offsets 80 to 83 are never read by any getter here.
     */
    public static final int FIELDOFFSET_VEHICLE_HEADING = 84;

    // Magnetic declination
    public static final int FIELDOFFSET_MAGNETIC_DECLINATION = 88;
    /**
     * This two-byte field is the last one read and ends at byte 92, which is exactly the payload
     * length the constructor demands.
     */
    public static final int FIELDOFFSET_MAGNETIC_DECLINATION_ACCURACY = 90;

    /**
     * Throws IllegalArgumentException, not FrameParserException, when a frame parses but has the
     * wrong class, id or length.
     */
    public NavPvt(byte[] bytes, int startIndex) throws FrameParserException {
        super(bytes, startIndex);

        // Message class 1 is the NAV class
        if(getMessageClassId() != MessageClassId.Nav.value || getMessageId() != MESSAGE_ID)
            throw new IllegalArgumentException("This UBX frame is not tagged as a NAV PVT frame!");
        // Requiring exactly 92 bytes keeps every fixed-offset read below inside the payload array.
        if(getPayload().length != 92)
            throw new IllegalArgumentException("UBX NAV PVT frames must have a payload size of 92!");
    }

    /** @return GPS time of week in milliseconds */
    public long getGPSTimeOfWeekMilliseconds() {
        // An unsigned 32-bit value can exceed Integer.MAX_VALUE, so it is returned as a long.
        return Binary.readUInt32LE(getPayload(), FIELDOFFSET_TIMEOFWEEK);
    }

    /** @return Year (UTC) */
    public int getYear() {
        // Two-byte unsigned little-endian read at offsets 4 and 5.
        return Binary.readUInt16LE(getPayload(), FIELDOFFSET_YEAR);
    }

    /** @return Month {1..12} (UTC) */
    public short getMonth() {
        // Single-byte fields are read as unsigned into a short, so raw bytes above 127 stay
        // positive.
        return Binary.readUInt8(getPayload()[FIELDOFFSET_MONTH]);
    }

    /** @return Day of month {1..31} (UTC) */
    public short getDay() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_DAY]);
    }

    /** @return Hour of day {0..23} (UTC) */
    public short getHour() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_HOUR]);
    }

    /** @return Minute of hour {0..59} (UTC) */
    public short getMinute() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_MINUTE]);
    }

    /** @return Seconds of minute (UTC) */
    public short getSecond() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_SECOND]);
    }

    /** @return
     * The following bit flags:
     *  - Bit 0: validDate
     *  - Bit 1: validTime
     *  - Bit 2: fullyResolved
     *  - Bit 3: magnetic declination is valid
     */
    public short getTimeValidityFlags() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_TIME_VALIDITY_FLAGS]);
    }

    /* @return Are the date fields valid (UTC) */
    public boolean getDateIsValid() {
        // Masking bit 0 leaves 0 or 1, so the result is true only when the bit is set.
        return ((byte)((getTimeValidityFlags() >> BITOFFSET_TIME_VALIDITY_DATE) & 0x01)) > 0;
    }

    /* @return Are the time fields valid (UTC) */
    public boolean getTimeIsValid() {
        // Shifting right by 1 moves bit 1 to bit 0; for example flags 0x03 gives 1 after the mask,
        // so the time is valid.
        return ((byte)((getTimeValidityFlags() >> BITOFFSET_TIME_VALIDITY_TIME) & 0x01)) > 0;
    }

    /* @return UTC time of day has been fully resolved */
    public boolean getTimeIsFullyResolved() {
        return ((byte)((getTimeValidityFlags() >> BITOFFSET_TIME_VALIDITY_FULLY_RESOLVED) & 0x01)) > 0;
    }

    /* @return Is the magnetic declination valid */
    public boolean getMagneticDeclinationIsValid() {
        return ((byte)((getTimeValidityFlags() >> BITOFFSET_TIME_VALIDITY_MAGNETIC_DECLINATION) & 0x01)) > 0;
    }

    /** @return Time accuracy Estimate (UTC) in nanoseconds */
    public long getTimeAccuracyEstimateUTCNanos() {
        return Binary.readUInt32LE(getPayload(), FIELDOFFSET_TIME_ACCURACY_ESTIMATE);
    }

    /** @return Fraction of second (UTC) in nanoseconds */
    public int getNanosecondFraction() {
        // Read as signed, so the fraction can be negative.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_NANOSECONDS);
    }

    /** @return GPS fix type */
    public FixType getFixType() {
        // Throws IllegalArgumentException for any fix type byte above 5, because FixType lists
        // only codes 0 to 5.
        return FixType.fromByte(getPayload()[FIELDOFFSET_FIXTYPE]);
    }

    /** @return
     * The following bit flags:
     *  - Bit 0: gnssFixOK
     *  - Bit 1: Differential corrections applied
     *  - Bit 2: first 3 bits: PowerSaveModeState
     *  - Bit 5: Heading of vehicle is valid
     *  - Bit 6: first 2 bits: carrSoln
     */
    public short getFixTypeFlags() {
        // Source byte for the fix OK, differential, power save, vehicle heading and carrier
        // solution getters below.
        return Binary.readUInt8(getPayload()[FIELDOFFSET_FIX_STATUS_FLAGS]);
    }

    /** @return true if the GNSS fix is OK */
    public boolean getGNSSFixIsOk() {
        return ((byte)((getFixTypeFlags() >> BITOFFSET_FIXSTATUS_GNSSFIXOK) & 0x01)) > 0;
    }

    /** @return true if differential corrections have been applied */
    public boolean getDifferentialCorrectionsApplied() {
        return ((byte)((getFixTypeFlags() >> BITOFFSET_FIXSTATUS_DIFFERENTIAL_CORRECTIONS_APPLIED) & 0x01)) > 0;
    }

    /** @return GNSS receiver power save mode in effect */
    public PowerSaveModeState getPowerSaveModeState() {
        // Example: flags 0x0D (binary 00001101) shifted right by 2 gives 3, and masking with 0x07
        // keeps 3, which maps to Tracking. Codes 6 and 7 make fromByte throw.
        return PowerSaveModeState.fromByte((byte)((getFixTypeFlags() >> BITOFFSET_FIXSTATUS_POWERSAVEMODE_STATE) & 0x07));
    }

    /** @return Validity of heading of vehicle */
    public boolean getVehicleHeadingIsValid() {
        return ((byte)((getFixTypeFlags() >> BITOFFSET_FIXSTATUS_HEADING_VALID) & 0x01)) > 0;
    }

    /** @return Carrier-phase reference solution status */
    public CarrierPhaseRangeSolutionStatus getCPRS() {
        // Example: flags 0x80 shifted right by 6 gives 2, which is FixedAmbiguity. A two-bit value
        // of 3 has no constant, so fromByte throws.
        return CarrierPhaseRangeSolutionStatus.fromByte((byte)((getFixTypeFlags() >> BITOFFSET_FIXSTATUS_CARRIER_SOLUTION_STATUS) & 0x03));
    }

    /** @return Flags about data validity confirmation */
    public short getUTCConfirmationFlags() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_UTC_CONFIRMATION_FLAGS]);
    }

    /** @return true if information about UTC date and time validity confirmation is available */
    public boolean getDateTimeValidityConfirmationAvailable() {
        // Check this bit before trusting getDateConfirmed or getTimeConfirmed; toString follows
        // the same order.
        return ((byte)((getUTCConfirmationFlags() >> BITOFFSET_UTCCONFIRMATION_CONFIRMATION_AVAILABLE) & 0x01)) > 0;
    }

    /** @return Valid UTC date (UtcConfirmationAvail needs to be true!) */
    public boolean getDateConfirmed() {
        return ((byte)((getUTCConfirmationFlags() >> BITOFFSET_UTCCONFIRMATION_DATE_VALIDITY_CONFIRMED) & 0x01)) > 0;
    }

    /** @return Valid UTC time of day (UtcConfirmationAvail needs to be true!) */
    public boolean getTimeConfirmed() {
        return ((byte)((getUTCConfirmationFlags() >> BITOFFSET_UTCCONFIRMATION_TIME_VALIDITY_CONFIRMED) & 0x01)) > 0;
    }

    /** @return Number of satellites used in Nav Solution */
    public short getNumberOfSatellites() {
        return Binary.readUInt8(getPayload()[FIELDOFFSET_NUM_SATELLITES]);
    }

    /** @return Longitude in 1E-7 degrees */
    public long getLongitudeEMinus7Degs() {
        // The signed 32-bit raw value is widened to long, which is lossless.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_LONGITUDE);
    }
    /** @return current longitude location in degrees */
    public double getLongitudeDegs() {
        // 10E-8 equals 1E-7. Example: raw 51234567 times 1E-7 gives 5.1234567 degrees.
        return getLongitudeEMinus7Degs() * 10E-8;
    }

    /** @return Latitude in 1E-7 degrees */
    public long getLatitudeEMinus7Degs() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_LATITUDE);
    }
    /** @return current latitude location in degrees */
    public double getLatitudeDegs() {
        // Same scaling as longitude, so a negative raw value gives a southern latitude.
        return getLatitudeEMinus7Degs() * 10E-8;
    }

    /** @return current height above ellipsoid in millimeter */
    public long getHeightAboveEllipsoidMillis() {
        // Signed, so heights below the ellipsoid come back negative.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_HEIGHT);
    }

    /** @return height above mean sea level in millimeter */
    public int getHeightAboveMeanSeaLevelMillis() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_HEIGHT_MSL);
    }

    /** @return horizontal accuracy estimate in millimeter
     * I.e. both longitude and latitude.
     */
    public long getHorizontalAccuracyEstimateMillis() {
        // Unsigned 32-bit read returned as long.
        return Binary.readUInt32LE(getPayload(), FIELDOFFSET_ACCURACY_ESTIMATE_HORIZONTAL);
    }

    /** @return vertical accuracy estimate in millimeter */
    public long getVerticalAccuracyEstimateMillis() {
        return Binary.readUInt32LE(getPayload(), FIELDOFFSET_ACCURACY_ESTIMATE_VERTICAL);
    }

    /** @return North velocity in millimeters per second */
    public int getNEDNorthVelocityMillisPerSec() {
        // Signed NED components, so negative values mean south, west or up respectively.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_NED_NORTH_VELOCITY);
    }
    /** @return East velocity in millimeters per second */
    public int getNEDEastVelocityMillisPerSec() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_NED_EAST_VELOCITY);
    }
    /** @return Down velocity in millimeters per second */
    public int getNEDDownVelocityMillisPerSec() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_NED_DOWN_VELOCITY);
    }

    /** @return Ground speed (2D) in millimeters per second */
    public int getGroundSpeedMillisPerSec() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_GROUND_SPEED);
    }

    /** @return Heading of motion in 1E-5 degrees */
    public int getHeadingOfMotionEMinus5Degs() {
        // Signed 32-bit raw heading in units of 1E-5 degrees.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_HEADING_OF_MOTION);
    }
    /** @return Heading of motion in degrees */
    public double getHeadingOfMotionDegs() {
        // 10E-6 equals 1E-5. Example: raw 18000000 gives 180.0 degrees.
        return getHeadingOfMotionEMinus5Degs() * 10E-6;
    }

    /** @return speed accuracy estimate in mm/s */
    public long getSpeedAccuracyEstimateMillisPerSecond() {
        return Binary.readUInt32LE(getPayload(), FIELDOFFSET_SPEED_ACCURACY_ESTIMATE);
    }

    /** @return heading accuracy estimate in 1E-5 degrees */
    public long getHeadingAccuracyEstimateEMinus5Degs() {
        // Unlike the other accuracy estimates, this one is read with the signed 32-bit reader
        // before being widened to long.
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_HEADING_ACCURACY_ESTIMATE);
    }
    /** @return heading accuracy estimate in degrees */
    public double getHeadingAccuracyEstimateDegs() {
        return getHeadingAccuracyEstimateEMinus5Degs() * 10E-6;
    }

    /** @return Position dilution of precision in 1E-2 */
    public int getPrecisionDelusionOfPositionEMinusTwo() {
        // Unsigned two-byte read at offset 76.
        return Binary.readUInt16LE(getPayload(), FIELDOFFSET_POSITION_DELUSION_OF_PRECISION);
    }
    /** @return Position dilution of precision */
    public float getPrecisionDelusionOfPosition() {
        // 10E-3f equals 1E-2. Example: raw 150 gives a DOP of 1.5. The result is a float, so small
        // rounding can show up in the printed value.
        return getPrecisionDelusionOfPositionEMinusTwo() * 10E-3f;
    }

    /** @return A bit mask with several status flags */
    public int getPositionFlags() {
        // Two-byte word that holds the invalid-position bit and the four-bit correction age.
        return Binary.readUInt16LE(getPayload(), FIELDOFFSET_POSITION_VALIDITY_FLAGS);
    }

    /** @return Validity of the position: Longitude, Latitude, Height */
    public boolean getPositionIsInvalid() {
        // A set bit 0 means the position is invalid, so true here is the bad case.
        return ((byte)((getPositionFlags() >> BITOFFSET_POSITIONCONFIRMATION_LONLATHEIGHT_IS_INVALID) & 0x01)) > 0;
    }

    /** @return
     *  Age of the most recently received differential correction.
     *  Values above 12 are reported as Above120.
     */
    public LastCorrectionAgeSeconds getPositionLastCorrectionAge() {
        // Example: flags 0x0006 shifted right by 1 gives 3 after the 0x0F mask, which is
        // Between2And5. Masking limits age to 0 to 15, and 13 to 15 are mapped to Above120 so
        // fromByte never sees a code it lacks.
        byte age = ((byte)((getPositionFlags() >> BITOFFSET_POSITIONCONFIRMATION_LAST_CORRECTION_AGE) & 0x0F));
        if(age > 12) return LastCorrectionAgeSeconds.Above120;
        return LastCorrectionAgeSeconds.fromByte(age);
    }


    /** @return Vehicle heading in 1E-5 degrees */
    public int getHeadingOfVehicleEMinus5Degs() {
        return Binary.readInt32LE(getPayload(), FIELDOFFSET_VEHICLE_HEADING);
    }
    /** @return Vehicle heading in degrees */
    public double getHeadingOfVehicleDegs() {
        // Same 1E-5 scaling as heading of motion. Example: raw 9000000 gives 90.0 degrees.
        return getHeadingOfVehicleEMinus5Degs() * 10E-6;
    }

    /** @return Magnetic declination in 1E-2 degrees */
    public short getMagneticDeclinationEMinus2Degs() {
        // Signed two-byte read, so westward or negative declinations keep their sign.
        return Binary.readInt16LE(getPayload(), FIELDOFFSET_MAGNETIC_DECLINATION);
    }
    /** @return Magnetic declination in degrees */
    public float getMagneticDeclinationDegs() {
        // Example: raw -250 times 1E-2 gives -2.5 degrees.
        return getMagneticDeclinationEMinus2Degs() * 10E-3f;
    }

    /** @return Accuracy of the magnetic declination in 1E-2 degrees */
    public short getMagneticDeclinationAccuracyEMinus2Degs() {
        return Binary.readInt16LE(getPayload(), FIELDOFFSET_MAGNETIC_DECLINATION_ACCURACY);
    }
    /** @return Accuracy of the magnetic declination in degrees */
    public float getMagneticDeclinationAccuracyDegs() {
        // Same 1E-2 scaling as the declination itself.
        return getMagneticDeclinationAccuracyEMinus2Degs() * 10E-3f;
    }

    /** @return String representation of the NAV PVT message */
    @Override
    public String toString() {
        // Builds a multi-line summary from the getters, so it can throw whatever getFixType or
        // getPowerSaveModeState throw for unlisted codes.
        String result;

        // The time and date confirmation bits are printed only when the availability bit says they
        // carry meaning.
        if(getDateTimeValidityConfirmationAvailable())
            result = "UBX NAV PVT frame:\n- UTC validity confirmation: Time confirmed: " + getTimeConfirmed() + ", Date confirmed: " + getDateConfirmed() + "\n";
        else result = "UBX NAV PVT frame:\n- UTC validity confirmation: unavailable\n";

        result += "- Date: ";
        // Date parts are joined without zero padding, so month 3 prints as 3 rather than 03.
        if(getDateIsValid()) result += Integer.toString(getYear()) + "-" + Integer.toString(getMonth()) + "-" + Integer.toString(getDay()) + "\n";
        else result += "INVALID\n";

        result += "- Time: ";
        // Time is printed only when the time validity bit is set, with the same unpadded format as
        // the date.
        if(getTimeIsValid()) result += Integer.toString(getHour()) + ":" + Integer.toString(getMinute()) + ":" + Integer.toString(getSecond()) + "\n";
        else result += "INVALID\n";

        // Fix type and power save state are printed through the enum constant names.
        result += "- Fix: " + getFixType().toString() + ", GNSS: " + getGNSSFixIsOk() + ", DiffCorr: " + getDifferentialCorrectionsApplied() + ", PSM: " + getPowerSaveModeState().toString() + "\n";
        result += "- Num Satellites: " + getNumberOfSatellites() + "\n";

        // When the invalid-position bit is set, longitude, latitude, both heights and the
        // correction age are all left out.
        if(getPositionIsInvalid()) {
            result += "- POSITION INVALID\n";
            result += "- HEIGHT INVALID\n";
        } else {
            result += "- Longitude: " + getLongitudeDegs() + ", Latitude: " + getLatitudeDegs() + "\n";
            result += "- Height: Ellipsoidal: " + getHeightAboveEllipsoidMillis() + "mm, MSL: " + getHeightAboveMeanSeaLevelMillis() + "mm\n";
            result += "- Last correction age: " + getPositionLastCorrectionAge().toString() + "\n";
        }

        // Velocity, headings, DOP and accuracy are always printed, whether or not the position is
        // valid.
        result += "- Velocity: North: " + getNEDNorthVelocityMillisPerSec() + "mm/s, East: " + getNEDEastVelocityMillisPerSec() + "mm/s, Down: " + getNEDDownVelocityMillisPerSec() + "mm/s\n";
        result += "- Ground speed: " + getGroundSpeedMillisPerSec() + "mm/s, Motion-Heading: " + getHeadingOfMotionDegs() + ", Vehicle-Heading: " + getHeadingOfVehicleDegs() + "\n";
        result += "- Position DOP: " + getPrecisionDelusionOfPosition() + "\n";
        // The last line has no trailing newline, unlike the lines before it.
        result += "- Accuracy estimate: Horizontal: " + getHorizontalAccuracyEstimateMillis() + "mm, Vertical: " + getVerticalAccuracyEstimateMillis() + "mm";

        return result;
    }

    /** GPS fix classification */
    public enum FixType {
        /**
         * Each constant stores the raw byte code that fromByte matches against.
         */
        NoFix((byte)0),
        DeadReckoningOnly((byte)1),
        TwoDimensional((byte)2),
        ThreeDimensional((byte)3),
        GNSSAndDeadReckoning((byte)4),
        TimeOnlyFix((byte)5);

        public final byte value;

        private FixType(byte value) {
            this.value = value;
        }

        /**
         * Linear search over values(); a byte matching no constant throws IllegalArgumentException
         * instead of returning null.
         */
        public static FixType fromByte(byte b) {
            for(FixType t : values())
                if(t.value == b) return t;
            throw new IllegalArgumentException("Invalid FixType constant!");
        }
    }

    /** GNSS receiver power save mode classification */
    public enum PowerSaveModeState {
        /**
         * Codes 0 to 5 only, although the source field is three bits wide.
         */
        PSMInactive((byte)0),
        Enabled((byte)1),
        Acquisition((byte)2),
        Tracking((byte)3),
        PowerOptimizedTracking((byte)4),
        Inactive((byte)5);

        public final byte value;

        private PowerSaveModeState(byte value) {
            this.value = value;
        }

        /**
         * Throws for any code without a constant, which includes 6 and 7 from the three-bit field.
         */
        public static PowerSaveModeState fromByte(byte b) {
            for(PowerSaveModeState t : values())
                if(t.value == b) return t;
            throw new IllegalArgumentException("Invalid PowerSaveMode constant!");
        }
    }

    /** Carrier-phase reference solution status */
    public enum CarrierPhaseRangeSolutionStatus {
        /**
         * Codes 0 to 2 only, although the source field is two bits wide.
         */
        None((byte)0),
        FloatingAmbiguity((byte)1),
        FixedAmbiguity((byte)2);

        public final byte value;

        private CarrierPhaseRangeSolutionStatus(byte value) {
            this.value = value;
        }

        /**
         * Throws for code 3, the only two-bit value without a constant.
         */
        public static CarrierPhaseRangeSolutionStatus fromByte(byte b) {
            for(CarrierPhaseRangeSolutionStatus t : values())
                if(t.value == b) return t;
            throw new IllegalArgumentException("Invalid CarrierPhaseRangeSolutionStatus constant!");
        }
    }

    /** Age of the most recently received differential correction */
    public enum LastCorrectionAgeSeconds {
        /**
         * Code 0 means no age is available, and codes 1 to 12 are increasing age ranges in
         * seconds.
         */
        NotAvailable((byte)0), Between0And1((byte)1), Between1And2((byte)2), Between2And5((byte)3),
        Between5And10((byte)4), Between10And15((byte)5), Between15And20((byte)6), Between20And30((byte)7),
        Between30And45((byte)8), Between45And60((byte)9), Between60And90((byte)10), Between90And120((byte)11),
        Above120((byte)12);

        public final byte value;

        private LastCorrectionAgeSeconds(byte value) {
            this.value = value;
        }

        /**
         * getPositionLastCorrectionAge never passes a code above 12, so a throw here comes only
         * from other callers.
         */
        public static LastCorrectionAgeSeconds fromByte(byte b) {
            for(LastCorrectionAgeSeconds t : values())
                if(t.value == b) return t;
            throw new IllegalArgumentException("Invalid LastCorrectionAgeSeconds constant!");
        }
    }
}
