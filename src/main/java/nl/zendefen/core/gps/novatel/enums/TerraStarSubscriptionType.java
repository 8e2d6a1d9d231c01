/*
 * Maps subscription-type codes and text names to constants, so a value can pass between its
 * numeric and text forms through the decimal and ascii fields.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarSubscriptionType {
    /**
     * Only 0, 1, 5, 100 and 104 are accepted: fromDecimal(104) returns INCOMPATIBLE_SUBSCRIPTION,
     * and fromDecimal(2) throws.
     */
    UNASSIGNED(0, "UNASSIGNED"), TERM(1, "TERM"), MODEL(5, "MODEL"), BUBBLE(100, "BUBBLE"),
    INCOMPATIBLE_SUBSCRIPTION(104, "INCOMPATIBLE_SUBSCRIPTION");

    public final int decimal;
    public final String ascii;

    TerraStarSubscriptionType(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    public static TerraStarSubscriptionType fromDecimal(int decimal) {
        for (TerraStarSubscriptionType s : values()) {
            if (s.decimal == decimal)
                return s;
        }

        throw new IllegalArgumentException("Illegal TerraStarSubscriptionType decmial constant!");
    }

    /**
     * The match is case-insensitive against ascii, so the underscores must be present;
     * "incompatible subscription" throws.
     */
    public static TerraStarSubscriptionType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (TerraStarSubscriptionType s : values()) {
            if (s.ascii.equalsIgnoreCase(ascii))
                return s;
        }

        throw new IllegalArgumentException("Illegal TerraStarSubscriptionType ascii constant!");
    }

}
