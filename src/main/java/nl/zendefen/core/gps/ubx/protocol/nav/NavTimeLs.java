/*
 * Decodes a fixed 24-byte UBX-NAV-TIMELS payload describing the current leap seconds and an
 * announced leap second event. The constructor rejects any payload whose length is not exactly 24,
 * after which every getter reads its field at a fixed offset without checks. The two source bytes
 * are mapped through the nested enums, which throw on unlisted codes. Bits 0 and 1 of the validity
 * byte tell which numeric fields hold usable values, and toString applies those bits when
 * printing.
 */
package nl.zendefen.core.gps.ubx.protocol.nav;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Binary;

/**
 * UBX protocol representation of the UBX-NAV-TIMELS message.
 * Assumes the version of the frame is "0".
 */
public class NavTimeLs extends UBXFrame {

    /**
     * The UBX message identifier for this message type.
     */
    public static final short MESSAGE_ID = 0x26;

    /**
     * The UBX message for this message type, prefixed with the class identifier.
     */
    public static final String MESSAGE_NAME = "UBX-NAVTLS";

    /**
     * The offset of the "time of week" unsigned integer (in milliseconds)
     * Data length: 4 bytes
     */
    public static final int FIELDOFFSET_TIME_OF_WEEK = 0x00;

    /**
     * The offset of the 8-bit unsigned integer version of the message.
     * Please note that this class only supports version "0"!
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_VERSION = 0x04;

    /**
     * The offset of the reserved field.
     * Data length: 3 byte
     */
    public static final int FIELDOFFSET_RESERVED0 = 0x05;

    /**
     * The offset of the current leap seconds data source.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_CURRLS_SRC = 0x08;

    /**
     * The offset of the current leap seconds data.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_CURRLS = 0x09;

    /**
     * The offset of the leap seconds change data source.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_LSCHANGE_SRC = 0x0A;

    /**
     * The offset of the leap seconds change data.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_LSCHANGE = 0x0B;

    /**
     * The offset of the "time to leap second event" field.
     * Data length: 4 byte
     */
    public static final int FIELDOFFSET_TIME_TO_LSEVT = 0x0C;

    /**
     * The offset of the date of the leap second (GPS) event "GPS week number".
     * Data length: 2 byte
     */
    public static final int FIELDOFFSET_DATE_OF_LSGPS_WEEKNUM = 0x10;

    /**
     * The offset of the date of the leap second (GPS) event "GPS day of week".
     * Data length: 2 byte
     */
    public static final int FIELDOFFSET_DATE_OF_LSGPS_DAYOFWEEK = 0x12;

    /**
     * The offset of reserved field.
     * Data length: 3 byte
     */
    public static final int FIELDOFFSET_RESERVED1 = 0x14;

    /**
     * The offset of the validity flag field.
     * Data length: 1 byte
     */
    public static final int FIELDOFFSET_FLAGS_VALIDITY = 0x17;


    /**
     * Bit offsets within the validity flag field.
     */
    public static final int BITOFFSET_VALIDITY_CURRLS = 0;
    /**
     * Bit 1 of the validity byte gates three values at once: the time to the event, its GPS week
     * number and its day of week. For example, validity 0x01 marks only the current leap seconds
     * valid, while 0x03 marks all four values valid.
     */
    public static final int BITOFFSET_VALIDITY_TIME_TO_LSEVT = 1;


    /**
     * The expected total payload size for Version 0 UBX-NAV-TimeLs messages
     */
    public static final int PAYLOAD_SIZE = 24;

    /**
     * Current Leap Second source
     */
    public enum CurrentLeapSecondsSource {
        /**
         * Code 0xFF maps to Unknown; codes 9 to 254 have no constant and make fromByte throw
         * IllegalArgumentException.
         */
        FirmwareHardcoded((short) 0),
        GPSGLONASSDifference((short) 1),
        GPS((short) 2),
        SBAS((short) 3),
        BeiDou((short) 4),
        Galileo((short) 5),
        AidedData((short) 6),
        Configured((short) 7),
        NavIC((short) 8),
        Unknown((short) 0xFF);

        public final short value;
        CurrentLeapSecondsSource(short value) { this.value = value; }
        /**
         * Matches on the stored value by linear scan, so the gap between 8 and 0xFF is never
         * filled by a default.
         */
        public static CurrentLeapSecondsSource fromByte(short value) {
            for(CurrentLeapSecondsSource clss : CurrentLeapSecondsSource.values()) {
                if (clss.value == value) return clss;
            }
            throw new IllegalArgumentException("Invalid CurrentLeapSecondsSource value!");
        }
    }

    /**
     * Leap Second changing source
     */
    public enum LeapSecondsChangeSource {
        /**
         * The change-source codes skip 1, so a source byte of 1, like any byte of 8 or more, makes
         * fromByte throw; 0 maps to NoSource.
         */
        NoSource((short) 0),
        GPS((short) 2),
        SBAS((short) 3),
        BeiDou((short) 4),
        Galileo((short) 5),
        GLONASS((short) 6),
        NavIC((short) 7);

        public final short value;
        LeapSecondsChangeSource(short value) { this.value = value; }
        public static LeapSecondsChangeSource fromByte(short value) {
            for(LeapSecondsChangeSource lscs : LeapSecondsChangeSource.values()) {
                if (lscs.value == value) return lscs;
            }
            throw new IllegalArgumentException("Invalid LeapSecondsChangeSource value!");
        }
    }


    /**
     * Requires exactly 24 bytes, not a minimum: a 23-byte and a 25-byte payload both throw
     * IncompleteFrameException, the latter even though every field would fit. Once past this
     * check, every fixed offset up to 0x17 lies inside the payload.
     */
    public NavTimeLs(byte[] data, int offset) throws FrameParserException {
        super(data, offset);
        if (ubx_payload.length != PAYLOAD_SIZE) {
            throw new IncompleteFrameException(MESSAGE_NAME, ubx_payload.length, PAYLOAD_SIZE);
        }
    }

    /**
     * The time to which the following information applies, in milliseconds.
     */
    public long getTimeOfWeekMillis() { return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIME_OF_WEEK); }

    /**
     * Version of the message
     */
    public short getVersion() { return Binary.readUInt8(ubx_payload[FIELDOFFSET_VERSION]); }

    /**
     * Source of current leap seconds (both GPS to UTC and GLONASS to UTC, see
     * the current leap second field for further information):
     */
    public CurrentLeapSecondsSource getSourceOfCurrentLeapSeconds() { return CurrentLeapSecondsSource.fromByte(Binary.readUInt8(ubx_payload[FIELDOFFSET_CURRLS_SRC])); }

    /**
     * Current leap seconds (GPS to UTC, or GLONASS to UTC, or ...).
     * (s)
     */
    public byte getCurrentLeapSeconds() { return ubx_payload[FIELDOFFSET_CURRLS]; }

    /**
     * Source of information about the announced (pending or in progress)
     * leap second event.
     */
    public LeapSecondsChangeSource getSourceOfLeapSecondsChange() { return LeapSecondsChangeSource.fromByte(Binary.readUInt8(ubx_payload[FIELDOFFSET_LSCHANGE_SRC])); }

    /**
     * (s) Information about an announced (pending or in progress) leap second event.
     */
    public byte getLeapSecondsChange() { return ubx_payload[FIELDOFFSET_LSCHANGE]; }

    /**
     * The number of seconds until the next leap second event, or from the
     * last leap second event if no future event scheduled: or TBD if the
     * next/last leap second information is not available.
     *
     * A positive value means that the next leap second event is in the future, a
     * negative value means that the next leap second event is in the past.
     *
     * (s)
     */
    public int getTimeToLeapSecondEventSeconds() { return Binary.readInt32LE(ubx_payload, FIELDOFFSET_TIME_TO_LSEVT); }

    /**
     * GPS week number (WN) of the next leap second event; or TBD if the next
     * leap second event information is not available.
     */
    public int getNextLeapSecondEventGPSWeekNum() { return Binary.readUInt16LE(ubx_payload, FIELDOFFSET_DATE_OF_LSGPS_WEEKNUM); }

    /**
     * GPS (Explicit!) Day of Week of the next leap second event,
     * (1..7 = Sunday .. Saturday); or TBD if the next
     * leap second event information is not available.
     */
    public int getNextLeapSecondDayOfWeekNum() { return Binary.readUInt16LE(ubx_payload, FIELDOFFSET_DATE_OF_LSGPS_DAYOFWEEK); }

    /**
     * Bitmask indicating validity of field.<br>
     * Bit 0: 1 if current leap seconds information valid<br>
     * Bit 1: 1 if time field to next leap seconds event,
     * GPS week number and GPS day of week fields are valid
     */
    public short getValidityFlags() { return Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS_VALIDITY]); }

    /**
     * Flag indicating whether or not the current leap second field is valid.
     */
    public boolean getCurrentLeapSecondsValidFlag() { return ((getValidityFlags() >> BITOFFSET_VALIDITY_CURRLS)&1) != 0; }

    /**
     * Flag indicating that the field of time to next leap seconds event
     * , GPS week number and GPS day of week fields are valid.
     */
    public boolean getTimeToNextLeapSecondsEventValid() { return ((getValidityFlags() >> BITOFFSET_VALIDITY_TIME_TO_LSEVT) & 1) != 0; }

    /**
     * Only the numeric fields are gated by the validity bits; the two source enums are always
     * decoded. Unlike NavSig#toString, no exception is caught, so an unlisted source byte makes
     * this method throw.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UBX NAV-TIMELS message of version " + Short.toString(getVersion()) + " of size " + Integer.toString(getFrameLengthBytes()));
        sb.append("\n Time of Week (milliseconds): " + Long.toString(getTimeOfWeekMillis()));
        // The current leap seconds are a signed byte, so 0x12 prints as 18 and bytes from 0x80
        // upward print as negative numbers.
        sb.append("\n Current Leap Seconds: " + (getCurrentLeapSecondsValidFlag() ? Byte.toString(getCurrentLeapSeconds()) : "INVALID"));
        sb.append("\n Source of current leap seconds: " + getSourceOfCurrentLeapSeconds().toString());
        // No validity bit is checked for the change value, so it is always printed as a signed
        // byte; for example, 0xFF prints as -1.
        sb.append("\n Future leap seconds change: " + Byte.toString(getLeapSecondsChange()));
        sb.append("\n Source of future leap seconds change: " + getSourceOfLeapSecondsChange().toString());
        // Each of these three lines calls getTimeToNextLeapSecondsEventValid again and re-reads
        // bit 1. The time value is a signed 32-bit little-endian read, so a negative count prints
        // with its sign.
        sb.append("\n Time to next leap seconds change (seconds): " + (getTimeToNextLeapSecondsEventValid() ? Integer.toString(getTimeToLeapSecondEventSeconds()) : "INVALID"));
        sb.append("\n Future leap second change week number: " + (getTimeToNextLeapSecondsEventValid() ? Integer.toString(getNextLeapSecondEventGPSWeekNum()) : "INVALID"));
        sb.append("\n Future leap second change day of week: " + (getTimeToNextLeapSecondsEventValid() ? Integer.toString(getNextLeapSecondDayOfWeekNum()) : "INVALID"));
        return sb.toString();
    }
}
