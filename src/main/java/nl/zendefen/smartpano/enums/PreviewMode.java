/*
 * Numbers the live preview projection modes from 0 to 4 and maps a number back to its mode,
 * throwing for any number outside that set.
 */
package nl.zendefen.smartpano.enums;

public enum PreviewMode
{
    Planet(0), Immersion(1),
    Fisheye(2), Plane(3), Flat(4);

    public final int value;

    private PreviewMode(int num)
    {
        value = num;
    }

    public static PreviewMode fromInt(int i)
    {
        for(PreviewMode pm : values())
        {
            if(pm.value == i)
                return pm;
        }
        throw new IllegalArgumentException("Illegal preview mode enumerant!");
    }
}
