/*
 * Maps numeric warning codes 401 to 403 to named constants with descriptions. Lookup works as in
 * ErrorCode: fromInt returns null when the code is not listed.
 */
package nl.zendefen.core.gps.xbus.protocol.enums;

public enum  WarningCode {
    GNSS_REFUSED_CONFIG(401, "A configuration item was refused by the GNSS module"),
    GNSS_COMM_TIMEOUT(402, "The communication with the GNSS module timed out"),
    GNSS_COMM_FAILURE(403, "Communication between the device and the GNSS module failed"),
    ;

    public final int code;
    public final String description;

    WarningCode(int code) {
        this.code = code;
        this.description = null;
    }

    WarningCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static WarningCode fromInt(int c) {
        for (WarningCode code : WarningCode.values()) {
            if (code.code == c) return code;
        }
        return null;
    }
}
