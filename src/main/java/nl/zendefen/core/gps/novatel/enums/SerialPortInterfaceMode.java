/*
 * Maps serial-port interface modes between an integer code, a text name and an enum constant, so a
 * mode read in either form becomes the same constant and can be written back through the decimal
 * or ascii field. Both lookups scan values() one by one and throw IllegalArgumentException when
 * nothing matches, so callers have to handle unknown input themselves.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum SerialPortInterfaceMode {
    /**
     * The codes have gaps: 5, 6, 9 and several others have no constant, so fromDecimal(5) throws
     * rather than returning a nearby mode.
     */
    NONE(0, "NONE"), NOVATEL(1, "NOVATEL"), RTCM(2, "RTCM"), RTCA(3, "RTCA"), CMR(4, "CMR"), IMU(7, "IMU"),
    RTCMNOCR(8, "RTCMNOCR"), TCOM1(10, "TCOM1"), TCOM2(11, "TCOM2"), TCOM3(12, "TCOM3"), TAUX(13, "TAUX"),
    RTCMV3(14, "RTCMV3"), NOVATELBINARY(15, "NOVATELBINARY"), GENERIC(18, "GENERIC"), IMARIMU(19, "IMARIMU"),
    MRTCA(20, "MRTCA"), KVHIMU(23, "KVHIIMU"), AUTO(27, "AUTO"), NOVATELX(35, "NOVATELX"), KVH1750IMU(41, "KVH1750IMU"),
    VERIPOS(42, "VERIPOS"), TCCOM1(46, "TCCOM1"), TCCOM2(47, "TCCOM2"), TCCOM3(48, "TCCOM3"),
    NOVATELMINBINARY(49, "NOVATELMINBINARY"), TCCOM4(50, "TCCOM4"), TCCOM5(51, "TCCOM5"), TCCOM6(52, "TCCOM6"),
    TSCOM1(60, "TSCOM1"), TSCOM2(61, "TSCOM2"), TSCOM3(62, "TSCOM3"), TSCOM4(63, "TSCOM4"), LUA(64, "LUA"),
    HONEYWELLIMU(65, "HONEYWELLIMU");

    public final String ascii;
    public final int decimal;

    SerialPortInterfaceMode(int decimal, String ascii) {
        this.ascii = ascii;
        this.decimal = decimal;
    }

    /**
     * Returns the constant whose code equals the argument, for example fromDecimal(7) yields IMU.
     * No two constants share a code, so the scan order does not change the result.
     */
    public static SerialPortInterfaceMode fromDecimal(int decimal) {
        for (SerialPortInterfaceMode s : values()) {
            if (s.decimal == decimal) {
                return s;
            }
        }

        throw new IllegalArgumentException("Illegal NovAtel SerialPortInterfaceMode decimal value");
    }

    /**
     * Case is ignored, so "rtcmv3" returns RTCMV3. The comparison uses the ascii field, not
     * name().
     */
    public static SerialPortInterfaceMode fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (SerialPortInterfaceMode s : values()) {
            if (s.ascii.equalsIgnoreCase(ascii)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Illegal NovAtel SerialPortInterfaceMode ascii value: " + ascii);
    }
}
