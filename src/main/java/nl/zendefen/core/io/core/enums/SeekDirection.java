/*
 * Three seek origins with fixed integer codes 0, 1 and 2; fromInt maps a code back by linear
 * search and throws IllegalArgumentException for any other value.
 */
package nl.zendefen.core.io.core.enums;

public enum SeekDirection {
    Begin(0),
    Current(1),
    End(2);

    public final int value;

    SeekDirection(int value) {
        this.value = value;
    }

    public static SeekDirection fromInt(int value) {
        for (SeekDirection sd : SeekDirection.values()) {
            if (sd.value == value) {
                return sd;
            }
        }

        throw new IllegalArgumentException("Illegal SeekDirection enumerant!");
    }
}
