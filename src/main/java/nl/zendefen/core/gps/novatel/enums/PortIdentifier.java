/*
 * Maps receiver port identifiers between numeric codes and ASCII names. It also derives a
 * zero-based index from the digits that end a name, and builds names from a family prefix plus a
 * number to look ports up by family. Lookups scan the constants linearly and throw
 * IllegalArgumentException on no match, and the family helpers pass that exception on for numbers
 * that have no constant.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Locale;
import java.util.Objects;

public enum PortIdentifier {
    NO_PORTS(0, "NO_PORTS"),
    COM1(32, "COM1"),
    COM2(64, "COM2"),
    COM3(96, "COM3"),
    SPECIAL(160, "SPECIAL"),
    THISPORT(192, "THISPORT"),
    FILE(224, "FILE"),
    USB1(1440, "USB1"),
    USB2(1696, "USB2"),
    USB3(1952, "USB3"),
    AUX(2208, "AUX"),
    COM4(2976, "COM4"),
    ETH1(3232, "ETH1"),
    IMU(3488, "IMU"),
    ICOM1(4000, "ICOM1"),
    ICOM2(4256, "ICOM2"),
    ICOM3(4512, "ICOM3"),
    NCOM1(4768, "NCOM1"),
    NCOM2(5024, "NCOM2"),
    NCOM3(5280, "NCOM3"),
    ICOM4(5536, "ICOM4"),
    WCOM1(5792, "WCOM1"),
    COM5(6048, "COM5"),
    COM6(6304, "COM6"),
    BT1(6560, "BT1"),
    COM7(6816, "COM7"),
    COM8(7072, "COM8"),
    COM9(7328, "COM9"),
    COM10(7584, "COM10"),
    CCOM1(7840, "CCOM1"),
    CCOM2(8096, "CCOM2"),
    CCOM3(8352, "CCOM3"),
    CCOM4(8608, "CCOM4"),
    CCOM5(8864, "CCOM5"),
    CCOM6(9120, "CCOM6"),
    ICOM5(9888, "ICOM5"),
    ICOM6(10144, "ICOM6"),
    ICOM7(10400, "ICOM7"),
    SCOM1(10656, "SCOM1"),
    SCOM2(10912, "SCOM2"),
    SCOM3(11168, "SCOM3"),
    SCOM4(11424, "SCOM4");

    public final int decimal;
    public final String ascii;

    PortIdentifier(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    public static PortIdentifier fromDecimal(int decimal) {
        for (PortIdentifier e : PortIdentifier.values())
            if (e.decimal == decimal)
                return e;
        throw new IllegalArgumentException("Invalid port identifier decimal value!");
    }

    public static PortIdentifier fromASCII(String ascii) {
        Objects.requireNonNull(ascii);
        for (PortIdentifier e : PortIdentifier.values())
            if (e.ascii.equalsIgnoreCase(ascii))
                return e;
        throw new IllegalArgumentException("Invalid port ascii identifier!");
    }

    /**
     * Counts trailing digits from the end of the name, parses them as a one-based number and
     * returns it minus one. COM10 gives 9 and ICOM1 gives 0, while names without a trailing digit,
     * such as THISPORT or NO_PORTS, give -1.
     */
    public int getIndexInSubRange() {
        int indexSuffixLength = 0;
        for (int i = 0; i < ascii.length(); i++) {
            char c = ascii.charAt(ascii.length() - i - 1);
            if (c >= '0' && c <= '9') {
                indexSuffixLength += 1;
            } else {
                break;
            }
        }
        if (indexSuffixLength == 0)
            return -1;
        return Integer.parseInt(ascii.substring(ascii.length() - indexSuffixLength)) - 1;
    }

    /**
     * Formats with Locale.ENGLISH so the digits stay ASCII whatever the default locale is.
     * getIcom(3) yields ICOM3, while getIcom(8) throws because no ICOM8 exists; likewise getCom
     * accepts only 1 to 10.
     */
    public static PortIdentifier getIcom(int i) {
        return fromASCII(String.format(Locale.ENGLISH, "ICOM%d", i));
    }

    public static PortIdentifier getCom(int i) {
        return fromASCII(String.format(Locale.ENGLISH, "COM%d", i));
    }

    /**
     * Only NCOM1 to NCOM3 and WCOM1 exist, so getNCom(4) or getWCom(2) throws
     * IllegalArgumentException.
     */
    public static PortIdentifier getNCom(int i) {
        return fromASCII(String.format(Locale.ENGLISH, "NCOM%d", i));
    }

    public static PortIdentifier getWCom(int i) {
        return fromASCII(String.format(Locale.ENGLISH, "WCOM%d", i));
    }
}
