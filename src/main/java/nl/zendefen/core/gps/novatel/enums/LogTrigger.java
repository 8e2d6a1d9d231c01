/*
 * Log triggers carry only an ASCII name and no numeric code, so the only conversion offered is
 * from text.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum LogTrigger {
    ONCE("ONCE"),
    ONNEW("ONNEW"),
    ONTIME("ONTIME"),
    ONCHANGED("ONCHANGED"),
    ONMARK("ONMARK"),
    ONNEXT("ONNEXT");

    public final String ascii;

    LogTrigger(String ascii) {
        this.ascii = ascii;
    }

    /**
     * As an instance method it ignores the constant it is called on; matching is case-insensitive,
     * and a miss throws IllegalArgumentException.
     */
    public final LogTrigger fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (LogTrigger t : LogTrigger.values())
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        throw new IllegalArgumentException("Illegal LogTrigger ascii enumerant!");
    }
}
