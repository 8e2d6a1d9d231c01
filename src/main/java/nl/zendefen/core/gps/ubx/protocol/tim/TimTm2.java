/*
 * Wraps one UBX TIM-TM2 frame and decodes its fixed 28-byte payload on demand. The constructor
 * lets the superclass parse the frame, then rejects any payload that is not exactly 28 bytes.
 * After that, every getter reads straight from ubx_payload at a fixed offset, so nothing is cached
 * and each call re-reads the bytes. The flags byte at offset 1 is split into single bits and a
 * two-bit time base, which the nested enums turn into named values. toString collects all getters
 * into a multi-line report.
 */
package nl.zendefen.core.gps.ubx.protocol.tim;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Binary;

/**
 * UBX-formatted message for "TIM-TM2" messages.
 * Following the UBX specification (immutable).
 */
public class TimTm2 extends UBXFrame
{
    public static final String MESSAGE_NAME = "UBX-TIMTM2";

    /**
     * The offsets below tile this size exactly: a 1-byte channel and a 1-byte flags field, three
     * 2-byte fields at 2, 4 and 6, then five 4-byte fields at 8 through 24, so the last field ends
     * at 24 + 4 = 28.
     */
    public static final int PAYLOAD_SIZE = 28;
    public static final int FIELDOFFSET_CHANNEL = 0;
    public static final int FIELDOFFSET_FLAGS = 1;
    public static final int FIELDOFFSET_COUNT = 2;
    public static final int FIELDOFFSET_WEEKNUMBER_RISING_EDGE = 4;
    public static final int FIELDOFFSET_WEEKNUMBER_FALLING_EDGE = 6;
    public static final int FIELDOFFSET_TIMEOFWEEK_MILLISECONDS_RISING_EDGE = 8;
    public static final int FIELDOFFSET_TIMEOFWEEK_NANOSECONDS_FRACTION_RISING_EDGE = 12;
    public static final int FIELDOFFSET_TIMEOFWEEK_MILLISECONDS_FALLING_EDGE = 16;
    public static final int FIELDOFFSET_TIMEOFWEEK_NANOSECONDS_FRACTION_FALLING_EDGE = 20;
    public static final int FIELDOFFSET_ACCURACY_ESTIMATE = 24;

    /**
     * Bit positions within the flags byte; each single flag is read as (flags >> offset) & 1. For
     * flags 0xC5 the set bits are 0, 2, 6 and 7. That gives Running mode, Armed, a new falling
     * edge, time valid and a new rising edge, with UTC unavailable.
     */
    public static final int BITOFFSET_FLAGS_MODE = 0;
    public static final int BITOFFSET_FLAGS_ARMSTATUS = 1;
    public static final int BITOFFSET_FLAGS_NEW_FALLING_EDGE = 2;
    public static final int BITOFFSET_FLAGS_TIMEBASE = 3;
    /**
     * The time base spans bits 3 and 4 and is masked with (1 << 2) - 1 = 3; for 0xC5, (0xC5 >> 3)
     * & 3 = 24 & 3 = 0, which is ReceiverTime.
     */
    public static final int BITDEPTH_FLAGS_TIMEBASE = 2;
    public static final int BITOFFSET_FLAGS_UTC_AVAILABLE = 5;
    public static final int BITOFFSET_FLAGS_TIME_VALID = 6;
    public static final int BITOFFSET_FLAGS_NEW_RISING_EDGE = 7;

    public static final short MESSAGE_ID = 0x03;

    /**
     * Initializes the message using the given {@code data} array containing
     * one UBX-TIM-TM2 frame.
     * @param data The binary data array to read from.
     * @param offset The byte index in data where the message structure starts.
     * @throws FrameParserException Throws when the message cannot be parsed due to
     * invalid length or invalid checksum.
     */
    public TimTm2(byte[] data, int offset) throws FrameParserException
    {
        super(data, offset);

        // Runs after super so that ubx_payload is set; this exact-size check is what keeps every
        // fixed-offset getter in bounds, including the 4-byte read at offset 24.
        if (ubx_payload.length != PAYLOAD_SIZE)
            throw new IncompleteFrameException(MESSAGE_NAME, ubx_payload.length, PAYLOAD_SIZE);
    }

    public short getChannel()
    {
        return Binary.readUInt8(ubx_payload[FIELDOFFSET_CHANNEL]);
    }

    public short getFlags()
    {
        return Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]);
    }

    public int getRisingEdgeCounter()
    {
        // Unsigned 16-bit fields are returned as int so that values up to 65535 stay positive.
        return Binary.readUInt16LE(ubx_payload, FIELDOFFSET_COUNT);
    }

    public int getRisingEdgeWeekNumber()
    {
        return Binary.readUInt16LE(ubx_payload, FIELDOFFSET_WEEKNUMBER_RISING_EDGE);
    }

    public int getFallingEdgeWeekNumber()
    {
        return Binary.readUInt16LE(ubx_payload, FIELDOFFSET_WEEKNUMBER_FALLING_EDGE);
    }

    public long getRisingEdgeTimeOfWeekMillis()
    {
        // Returned as long because an unsigned 32-bit value can exceed Integer.MAX_VALUE; the
        // millisecond and nanosecond-fraction parts are separate fields.
        return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIMEOFWEEK_MILLISECONDS_RISING_EDGE);
    }

    public long getFallingEdgeTimeOfWeekMillis()
    {
        return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIMEOFWEEK_MILLISECONDS_FALLING_EDGE);
    }

    public long getRisingEdgeTimeOfWeekNanosecondsFraction()
    {
        return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIMEOFWEEK_NANOSECONDS_FRACTION_RISING_EDGE);
    }

    public long getFallingEdgeTimeOfWeekNanosecondsFraction()
    {
        return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_TIMEOFWEEK_NANOSECONDS_FRACTION_FALLING_EDGE);
    }

    /**
     * Accuracy estimate of the time mark, in nanoseconds.
     */
    public long getAccuracyEstimateNanoseconds()
    {
        return Binary.readUInt32LE(ubx_payload, FIELDOFFSET_ACCURACY_ESTIMATE);
    }

    public Mode getMode()
    {
        // The mask keeps a single bit, so the cast byte is always 0 or 1 and both values have a
        // Mode constant; the same holds for getArmStatus.
        return Mode.fromByte((byte)((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_MODE) & 0x01));
    }

    public ArmStatus getArmStatus()
    {
        return ArmStatus.fromByte((byte)((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_ARMSTATUS) & 0x01));
    }

    public boolean getNewFallingEdgeDetectedFlag()
    {
        return ((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_NEW_FALLING_EDGE) & 0x01) != 0;
    }

    public TimeBase getTimeBase()
    {
        // Two bits allow values 0 to 3, but TimeBase defines only 0 to 2, so a time base of 3
        // makes fromByte throw IllegalArgumentException.
        return TimeBase.fromByte((byte)((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_TIMEBASE) & ((1 << BITDEPTH_FLAGS_TIMEBASE) - 1)));
    }

    public boolean getUTCAvailableFlag()
    {
        return ((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_UTC_AVAILABLE) & 0x01) != 0;
    }

    public boolean getTimeValidFlag()
    {
        return ((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_TIME_VALID) & 0x01) != 0;
    }

    public boolean getNewRisingEdgeDetectedFlag()
    {
        return ((Binary.readUInt8(ubx_payload[FIELDOFFSET_FLAGS]) >> BITOFFSET_FLAGS_NEW_RISING_EDGE) & 0x01) != 0;
    }

    @Override
    public String toString()
    {
        String msg = "UBX TIM-TM2 message of size " + Integer.toString(getFrameLengthBytes());

        msg += "\nChannel: " + Short.toString(getChannel());
        msg += "\nAccuracy estimate: " + Long.toString(getAccuracyEstimateNanoseconds());
        msg += "\nRising edge counter: " + Integer.toString(getRisingEdgeCounter());
        msg += "\nRising edge week: " + Integer.toString(getRisingEdgeWeekNumber());
        msg += "\nRising edge time of week (milliseconds): " + Long.toString(getRisingEdgeTimeOfWeekMillis());
        msg += "\nRising edge time of week fraction (nanoseconds): " + Long.toString(getRisingEdgeTimeOfWeekNanosecondsFraction());
        msg += "\nFalling edge week: " + Integer.toString(getFallingEdgeWeekNumber());
        msg += "\nFalling edge time of week (milliseconds): " + Long.toString(getFallingEdgeTimeOfWeekMillis());
        msg += "\nFalling edge time of week fraction (nanoseconds): " + Long.toString(getFallingEdgeTimeOfWeekNanosecondsFraction());
        msg += "\nMode: " + getMode().toString();
        msg += "\nArm status: " + getArmStatus().toString();
        msg += "\nNew rising edge: " + getNewRisingEdgeDetectedFlag();
        msg += "\nNew falling edge: " + getNewFallingEdgeDetectedFlag();
        // Because the enum getters can throw, toString itself throws IllegalArgumentException for
        // a frame whose time base bits are 3.
        msg += "\nTime base: " + getTimeBase().toString();
        msg += "\nTime valid: " + getTimeValidFlag();
        msg += "\nUTC available: " + getUTCAvailableFlag();

        return msg;
    }

    public enum Mode
    {
        Single((byte)0),
        Running((byte)1);

        /**
         * The value stored in the flags bits for this constant, which fromByte matches against.
         */
        public final byte value;

        Mode(byte _value)
        {
            value = _value;
        }

        /**
         * Linear search over the constants that compares each stored value with num. A value with
         * no matching constant throws IllegalArgumentException instead of returning null.
         * ArmStatus and TimeBase use the same lookup.
         */
        public static Mode fromByte(byte num)
        {
            for (Mode value : Mode.values())
                if (value.value == num)
                    return value;

            throw new IllegalArgumentException("Illegal TimTm2 mode value!");
        }
    }

    public enum ArmStatus
    {
        Armed((byte)0),
        Stopped((byte)1);

        public final byte value;

        ArmStatus(byte _value)
        {
            value = _value;
        }

        public static ArmStatus fromByte(byte num)
        {
            for (ArmStatus value : ArmStatus.values())
                if (value.value == num)
                    return value;

            throw new IllegalArgumentException("Illegal ArmStatus value!");
        }
    }

    public enum TimeBase
    {
        ReceiverTime((byte)0),
        GNSSTime((byte)1),
        UTC((byte)2);

        public final byte value;

        TimeBase(byte _value)
        {
            value = _value;
        }

        public static TimeBase fromByte(byte num)
        {
            for (TimeBase value : TimeBase.values())
                if (value.value == num)
                    return value;

            throw new IllegalArgumentException("Illegal time base value!");
        }
    }
}
