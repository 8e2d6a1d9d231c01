/*
 * Turns numbers into readable strings: byte counts scaled to decimal units with a unit name, and
 * distances scaled between millimetres and kilometres. numberToStringWithUnit picks the power of
 * the base from a logarithm and formats the scaled value with a shared whole-number format. The
 * disk-space helpers call it with base 1000 and fixed unit tables. metresToStringAutoScaled
 * chooses a unit by magnitude and formats through group, which builds a new locale-independent
 * format on each call.
 */
package nl.zendefen.core.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MathUtils
{
    private MathUtils() { }

    // Note: no locking here! Users should not set the number of digits to be shown after the decimal point!
    private static final DecimalFormat fmt_dbl = new DecimalFormat("#");

    // Units for converting a number of bytes to a readable value
    private static final String[] units_disk_space_short = new String[]{"b", "kib", "mib", "gib", "tib"};
    private static final String[] units_disk_space_applestyle_short = new String[]{"b", "kb", "mb", "gb", "tb"};
    private static final String[] units_disk_space_long = new String[]{"byte", "kilobyte", "megabyte", "gigabyte", "terabyte"};


    /**
     * Converts the specified value to a string that has the proper unit appended to it. For example,
     * specifying {@code units = new String[]{"b", "kb", "mb", "gb"}} and {@code base = 1000}, and passing
     * a value of {@code value = 560000} will give the string {@code "560 kb"} as a result.
     * @param value the value to be shown
     * @param units the unit(s) to append. This array needs one element per power of {@code base}
     *              that the value may be scaled by. The last element found will <b>always</b> be
     *              applied to the value, even if the value is larger than it can handle. So specifying
     *              an array of three elements containing the units "b", "kb" and "gb" as well as a base
     *              of 1000 will show all values of one megabyte and larger with the unit "gb". The
     *              array may not be {@code null}, and must contain at least one element.
     * @param base the base number to scale the value with to get the proper unit to display it in. Set
     *             this value to 1024 for kibibytes/mebibytes, 1000 for kilobytes etc.
     * @return The converted unit string, i.e. "560 kb".
     *
     */
    public static String numberToStringWithUnit(double value, String[] units, double base)
    {
        // Finds the unit to apply. Always selects one of the elements found in the
        // supplied units array. The last element will always be selected, even when
        // a unit is "missing"
        if ((units == null) || (units.length == 0))
            throw new IllegalArgumentException("Units array must be non-null and non-empty!");

        // By default, use the last unit specified to display the value
        String unitToApply = units[units.length-1];

        // Calculate a possible unit to use first
        double d = Math.log(value) / Math.log(base);
        // Truncating the logarithm gives the largest power of base not above value. For 560000 in
        // base 1000 the log is about 1.92 and truncates to 1, so the value is divided by 1000 and
        // shown as "560 kb". Zero gives negative infinity and negative values give NaN, and both
        // end up as power 0.
        d = (int)d;
        if (d < 0) d = 0;
        int power = (int)d;

        // When the power is past the end of the table, the last unit chosen above is kept. The "#"
        // format rounds the scaled value to a whole number with DecimalFormat's default half-even
        // rounding.
        if (power < units.length)
            unitToApply = units[power];

        // Convert the value to an approprtiate unit, and return with the found unit applied
        return fmt_dbl.format(value / Math.pow(base, power)) + " " + unitToApply;
    }

    public static String metresToStringAutoScaled(double metres)
    {
        double a = Math.abs(metres);

        // The thresholds use the absolute value, so a negative distance scales like a positive one
        // and keeps its sign. For example, 2500 m gives "2.500 km" and 0.05 m gives "5.000 cm".
        if (a >= 1000.0)
            return group((metres / 1000.0), 3) + " km";
        else if (a >= 1.0)
            return group(metres, 3) + " m";
        else if (a >= 0.01)
            return group((metres * 100.0), 3) + " cm";
        else
            return group((metres * 1000.0), 3) + " mm";
    }

    private static String group(double value, int decimals)
    {
        // Locale.ROOT fixes '.' as the decimal separator whatever the default locale is, and the
        // grouping separator becomes a space. So 12345.6 with 3 decimals reads "12 345.600".
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.ROOT);
        s.setGroupingSeparator(' ');
        // With 3 decimals the pattern becomes "#,##0.000", which forces at least one integer digit
        // and exactly three fraction digits.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0)
        {
            pattern.append('.');
            for (int i = 0; i < decimals; ++i)
                pattern.append('0');
        }
        return new DecimalFormat(pattern.toString(), s).format(value);
    }

    /**
     * Presents the specified number of bytes as a string representation of the size
     * in sort format, that is, using one of the abbreviations 'b', 'kb', 'mb', 'gb' etc.
     * @param numBytes the number of bytes to show a size for.
     * @return The number of bytes converted to kb/mb/gb etc., rounded to an integer.
     */
    public static String diskSpaceToStringShort(long numBytes)
    {
        // For example, 1500000 bytes has a log base 1000 of about 2.06, so it is divided by
        // 1000000, and 1.5 rounds half-even to give "2 mb".
        return numberToStringWithUnit(numBytes, units_disk_space_applestyle_short, 1000);
    }

    /**
     * Presents the specified number of bytes as a string representation of the size
     * in long format, that is, using one of the words 'byte', 'kilobyte', 'megabyte' etc.
     * @param numBytes the number of bytes to show a size for.
     * @return The number of bytes converted to kilobytes/megabytes etc., rounded to an integer.
     */
    public static String diskSpaceToStringLong(long numBytes)
    {
        return numberToStringWithUnit(numBytes, units_disk_space_long, 1000);
    }
}
