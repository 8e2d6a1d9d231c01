/*
 * Maps numeric error codes to named constants, each carrying a readable description. fromInt scans
 * the constants in order and returns null for an unlisted code such as 5, so callers must handle
 * null. Constants built with the one-argument constructor would have a null description.
 */
package nl.zendefen.core.gps.xbus.protocol.enums;

public enum ErrorCode {
    PERIOD_OUT_OF_RANGE(3, "Period sent is not within valid range"),
    MESSAGE_INVALID(4, "Message sent is invalid"),
    TIMER_OVERFLOW(30, "Timer overflow, this can be caused to high output frequency or sending too much data to MT during measurement"),
    BAUD_OUT_OF_RANGE(32, "Baud rate sent is not within valid range"),
    PARAMETER_INVALID(33, "Parameter sent is invalid or not within range"),
    DEVICE_ERROR(40, "Device Error -> Try updating the firmware"),
    ;

    public final int code;
    public final String description;

    ErrorCode(int code) {
        this.code = code;
        this.description = null;
    }

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Walks values() linearly; each call allocates a fresh array copy.
     */
    public static ErrorCode fromInt(int c) {
        for (ErrorCode code : ErrorCode.values()) {
            if (code.code == c) return code;
        }
        return null;
    }
}
