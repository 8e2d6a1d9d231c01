/*
 * Maps the byte values 0, 4 and 8 to constants; fromByte matches exactly and returns null for
 * anything else.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum  XCRS {
    ENU((byte)0),
    NED((byte)4),
    NWU((byte)8),
    ;

    public final byte value;

    XCRS(byte v) {
        value = v;
    }

    public static XCRS fromByte(byte v) {
        for (XCRS xcrs : XCRS.values()) {
            if (xcrs.value == v) return xcrs;
        }
        return null;
    }
}
