/*
 * Converts an enable flag between the codes 0/1, the text ENABLE or DISABLE, and an enum constant.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarEnablement {
    /**
     * ENABLE carries the code 1 even though it is declared first, so ordinal() differs from
     * decimal. Use decimal whenever a numeric code is needed.
     */
    ENABLE(1, "ENABLE"), DISABLE(0, "DISABLE");

    public final int decimal;
    public final String ascii;

    TerraStarEnablement(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Only 0 and 1 are accepted; any other value, such as 2, throws rather than being read as
     * enabled.
     */
    public static TerraStarEnablement fromDecimal(int decimal) {
        for (TerraStarEnablement e : values()) {
            if (e.decimal == decimal)
                return e;
        }
        throw new IllegalArgumentException("Illegal decimal constant for TerraStarEnablement!");
    }

    public static TerraStarEnablement fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (TerraStarEnablement e : values()) {
            if (e.ascii.equalsIgnoreCase(ascii))
                return e;
        }
        throw new IllegalArgumentException("Illegal ascii value for TerraStarEnablement!");
    }

}
