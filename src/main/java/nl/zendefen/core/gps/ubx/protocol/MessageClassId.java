/*
 * Maps each UBX message class to the one-byte class value carried in a frame header, and turns a
 * header value back into its constant. UBXDecoder reads the class byte as a short, passes it to
 * fromByte, and then switches on the returned constant to pick a message type.
 */
package nl.zendefen.core.gps.ubx.protocol;

/**
 * A representation of the various u-blox UBX message classes (such as navigation messages, configuration messages, and so on).
 * This is only the top-level ID, the second level (class-specific) ID is a separate header field.
 */
public enum MessageClassId {
    /**
     * Navigation Results Messages: Position, Speed, Time, Acceleration, Heading, DOP, SVs used
     */
    Nav((short) 0x01),
    /**
     * Receiver Manager Messages: Satellite Status, RTC Status
     */
    Rxm((short) 0x02),
    /**
     * Ack/Nak Messages: Acknowledge or Reject messages to CFG messages
     */
    Ack((short) 0x05),
    /**
     * Configuration Input Messages: Set Dynamic Model, Set DOP Mask, Set Baud Rate, etc.
     */
    Cfg((short) 0x06),
    /**
     * Firmware Update Messages: Memory/Flash erase/write, Reboot, Flash identification, etc.
     */
    Upd((short) 0x09),
    /**
     * Monitoring Messages: Communication Status, CPU Load, Stack Usage, Task Status
     */
    Mon((short) 0x0a),
    /**
     * Timing Messages: Timepulse Output, Timemark Results
     */
    Tim((short) 0x0d),
    /**
     * Multiple GNSS Assistance Messages: Assistance data for various GNSS
     */
    Mga((short)0x13),
    /**
     * Logging Messages: Log creation, deletion, info and retrieval
     */
    Log((short)0x21),
    /**
     * Security Feature Messages: secure user input
     */
    Sec((short)0x27),
    /**
     * Navigation Results Messages: Position, Speed, Time, Acceleration, Heading, DOP, SVs used
     */
    Nav2((short) 0x29)
    ;

    /**
     * Value used to identify this type of class in UBX messages
     */
    public final short value;

    /**
     * Construct an instance of this enum
     *
     * @param val value used to identify this class in UBX messages
     */
    MessageClassId(short val) {
        // The value is kept as a short, so it compares directly with the short returned by
        // UBXFrame.getMessageClassId.
        this.value = val;
    }

    /**
     * Get the {@link MessageClassId} object represented by the value found in UBX messages
     *
     * @param val value found in UBX messages
     * @return the object representing it
     */
    public static MessageClassId fromByte(short val) {
        // Scans all constants in declaration order. The values are all distinct, so at most one
        // constant can match.
        for (MessageClassId classId : MessageClassId.values()) {
            if (classId.value == val) {
                return classId;
            }
        }
        // A value with no constant, such as 0x03, gives null rather than an exception. Callers
        // must check for it, as UBXDecoder does before its switch, because switching on null
        // throws NullPointerException.
        return null;
    }
}
