/*
 * Names the two supported output sizes by width and short name. Heights are derived as half the
 * width, and lookups go by width, height or name.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

public enum SmartPanoResolution
{
    FourK("4k", 3840),
    EightK("8k", 7680);

    public final int width;
    public final String friendlyName;

    SmartPanoResolution(String friendly, int w)
    {
        width = w;
        friendlyName = friendly;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        // Integer halving for the 2:1 frame: 3840 gives 1920 and 7680 gives 3840.
        return width / 2;
    }

    public static SmartPanoResolution fromWidth(int width)
    {
        for(SmartPanoResolution res : values())
        {
            if(res.width == width)
                return res;
        }
        throw new IllegalArgumentException("Illegal SmartPano video width!");
    }

    /**
     * Doubles the height and defers to fromWidth, so 1920 maps to FourK and any height that is not
     * half of a listed width throws.
     */
    public static SmartPanoResolution fromHeight(int height)
    {
        //assumes a 2:1 aspect ratio
        return fromWidth(height * 2);
    }

    /**
     * Compares names in any case, so "8K" gives EightK. toString returns the same name, so its
     * output parses back here.
     */
    public static SmartPanoResolution fromFriendlyName(String friendly)
    {
        Objects.requireNonNull(friendly);
        for(SmartPanoResolution res : values())
        {
            if(res.friendlyName.equalsIgnoreCase(friendly))
                return res;
        }
        throw new IllegalArgumentException("Unknown resolution friendly name: " + friendly);
    }

    @Override
    public String toString()
    {
        return friendlyName;
    }
}
