/*
 * Maps the byte values 0 to 3 to data-type constants. fromByte needs an exact match, so a byte
 * carrying other set bits returns null.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum  XDataType {
    FLOAT32((byte)0b000),
    FIXEDPOINT_1220_32((byte)0b001),
    FIXEDPOINT_1632_48((byte)0b010),
    FLOAT64((byte)0b011),
    ;

    public final byte value;

    XDataType(byte value) {
        this.value = value;
    }

    public static XDataType fromByte(byte value) {
        for (XDataType d : XDataType.values()) {
            if (d.value == value) return d;
        }
        return null;
    }
}
