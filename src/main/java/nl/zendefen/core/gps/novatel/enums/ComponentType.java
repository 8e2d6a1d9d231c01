/*
 * Maps component types between a numeric code and an ASCII name in both directions. Each constant
 * carries both forms, and the two static lookups scan values() linearly. Unlike most lookups in
 * this package, both return null on a miss instead of throwing, so callers must check for null.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum ComponentType {
    Unknown(0, "UNKNOWN"),
    GPSCARD(1, "GPSCARD"),
    CONTROLLER(2, "CONTROLLER"),
    ENCLOSURE(3, "ENCLOSURE"),
    IMUCARD(7, "IMUCARD"),
    USERINFO(8, "USERINFO"),
    WIFI(15, "WIFI"),
    RADIO(18, "RADIO"),
    WWW_CONTENT(19, "WWW_CONTENT"),
    REGULATORY(20, "REGULATORY"),
    OEM7FPGA(21, "OEM7FPGA"),
    APPLICATION(22, "APPLICATION"),
    PACKAGE(23, "PACKAGE"),
    DEFAULT_CONFIG(25, "DEFAULT_CONFIG"),
    WHEELSENSOR(26, "WHEELSENSOR"),
    EMBEDDED_AUTH(27, "EMBEDDED_AUTH"),
    DB_HEIGHTMODEL(981073920, "DB_HEIGHTMODEL"),
    DB_WWWISO(981073928, "DB_WWWISO"),
    DB_LUA_SCRIPTS(981073930, "DB_LUA_SCRIPTS");

    public final int decimal;
    public final String ascii;

    ComponentType(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Matches ignoring case, so "gpscard" yields GPSCARD; a null argument throws
     * NullPointerException before the scan starts.
     */
    public static ComponentType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (ComponentType type : values())
            if (type.ascii.equalsIgnoreCase(ascii))
                return type;
        return null;
    }

    public static ComponentType fromDecimal(int decimal) {
        for (ComponentType type : values())
            if (type.decimal == decimal)
                return type;
        return null;
    }
}
