/*
 * Maps IMU port codes and ASCII names in both directions by linear scans; an unknown input throws
 * IllegalStateException in either direction.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum IMUPort {
    COM1(1, "COM1"),
    COM2(2, "COM2"),
    COM3(3, "COM3"),
    SPI(7, "SPI"),
    COM4(19, "COM4"),
    COM5(31, "COM5");

    public final int decimal;
    public final String ascii;

    IMUPort(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Case-insensitive, so "com4" yields COM4; null throws NullPointerException.
     */
    public static IMUPort fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (IMUPort e : IMUPort.values()) {
            if (e.ascii.equalsIgnoreCase(ascii))
                return e;
        }
        throw new IllegalStateException("Illegal IMUPort ascii identifier!");
    }

    /**
     * Codes are sparse, so 19 yields COM4 but 4 matches nothing and throws.
     */
    public static IMUPort fromDecimal(int decimal) {
        for (IMUPort e : IMUPort.values()) {
            if (e.decimal == decimal)
                return e;
        }
        throw new IllegalStateException("Illegal decimal IMUPort identifier!");
    }
}
