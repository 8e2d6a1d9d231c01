/*
 * Lists character sizes of five to eight data bits; fromInt maps a count back to its constant and
 * throws IllegalArgumentException for any other count.
 */
package nl.zendefen.core.serial;

public enum DataBits {
    Five(5),
    Six(6),
    Seven(7),
    Eight(8);

    public final int value;
    DataBits(int v) { this.value = v; }

    public static DataBits fromInt(int i){
        for(DataBits dbits : values()) {
            if(dbits.value == i)
                return dbits;
        }
        throw new IllegalArgumentException("Illegal number of data bits!");
    }
}
