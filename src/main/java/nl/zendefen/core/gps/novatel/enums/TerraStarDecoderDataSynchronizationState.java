/*
 * Maps the decoder synchronisation state, given as 0, 1 or 2 or as its text name, onto one of
 * three constants.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarDecoderDataSynchronizationState {
    NO_SIGNAL(0, "NO_SIGNAL"), SEARCH(1, "SEARCH"), LOCKED(2, "LOCKED");

    public final int decimal;
    public final String ascii;

    TerraStarDecoderDataSynchronizationState(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Any code outside 0–2 throws IllegalArgumentException; it does not default to NO_SIGNAL.
     */
    public static TerraStarDecoderDataSynchronizationState fromDecimal(int decimal) {
        for (TerraStarDecoderDataSynchronizationState s : values()) {
            if (s.decimal == decimal)
                return s;
        }

        throw new IllegalArgumentException("Illegal TerraStarDecoderDataSynchronizationState decimal value!");
    }

    /**
     * requireNonNull makes a null argument fail with NullPointerException before the
     * case-insensitive scan starts. An unknown name fails with IllegalArgumentException, so
     * callers can see two different exception types for bad input.
     */
    public static TerraStarDecoderDataSynchronizationState fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (TerraStarDecoderDataSynchronizationState s : values()) {
            if (s.ascii.equalsIgnoreCase(ascii))
                return s;
        }

        throw new IllegalArgumentException("Illegal TerraStarDataSynchronizationState ascii constant!");
    }

}
