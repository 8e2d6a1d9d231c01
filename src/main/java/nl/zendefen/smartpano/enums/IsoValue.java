/*
 * Maps camera ISO settings to their numeric values, with Auto carried as 0, and parses them back
 * from text.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

public enum IsoValue
{
    Auto(0), Fifty(50), Hundred(100), TwoHundred(200),
    FourHundred(400), SixHundred(600), EightHundred(800),
    SixteenHundred(1600);

    public final int value;

    private IsoValue(int val)
    {
        value = val;
    }

    /**
     * Matches "auto" in any case, and otherwise compares the exact decimal text of each value. So
     * "100" gives Hundred and "0" gives Auto, while " 100" or "100.0" throw.
     */
    public IsoValue fromString(String str)
    {
        Objects.requireNonNull(str);
        if(str.equalsIgnoreCase("auto"))
            return Auto;
        for(IsoValue iso : values())
            if(String.valueOf(iso.value).equals(str))
                return iso;
        throw new IllegalArgumentException("Illegal IsoValue string: " + str);
    }
}
