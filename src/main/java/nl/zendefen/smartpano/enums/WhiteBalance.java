/*
 * Maps white balance presets to their lowercase, hyphenated setting strings and back.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

public enum WhiteBalance
{
    Auto("auto"), Fluorescent("fluorescent"), Incandescent("incandescent"),
    CloudyDaylight("cloudy-daylight"), Daylight("daylight");

    public final String value;

    private WhiteBalance(String val)
    {
        value = val;
    }

    /**
     * Matches ignoring case, so "Cloudy-Daylight" gives CloudyDaylight. The hyphen is required,
     * and null fails in requireNonNull.
     */
    public static WhiteBalance fromString(String str)
    {
        Objects.requireNonNull(str);
        for(WhiteBalance wb : values())
        {
            if(wb.value.equalsIgnoreCase(str))
                return wb;
        }
        throw new IllegalArgumentException("Illegal white balance enumerant: " + str);
    }
}
