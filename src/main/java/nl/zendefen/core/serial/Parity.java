/*
 * Parity modes, each tied to an integer code; fromInt returns the constant whose code matches
 * exactly and throws IllegalArgumentException for an unknown code.
 */
package nl.zendefen.core.serial;

public enum Parity {
    Even(2),
    Mark(3),
    None(0),
    Odd(1),
    Space(4);


    public final int value;
    Parity(int value) { this.value = value; }

    public static Parity fromInt(int i) {
        for(Parity p : values()) {
            if(p.value == i)
                return p;
        }
        throw new IllegalArgumentException("Illegal serial parity!");
    }
}
