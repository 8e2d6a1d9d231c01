/*
 * Ties each live preview size to its pixel width and a display name, with lookup by either and
 * Small as the default. Both lookups throw IllegalStateException when nothing matches, so callers
 * catching only IllegalArgumentException will not see these.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

/**
 *  Possible live preview window resolutions.
 */
public enum PreviewSize
{
    Small(720, "Small"), Medium(1280, "Medium"), Large(1920, "Large");

    public final int width;
    public final String display_name;

    PreviewSize(int preview_width, String display)
    {
        width = preview_width;
        display_name = display;
    }

    public static PreviewSize fromWidth(int w)
    {
        for(PreviewSize ps : values())
        {
            if(ps.width == w)
                return ps;
        }
        throw new IllegalStateException("Illegal preview size numerical value: " + w);
    }

    public static PreviewSize fromDisplayName(String name)
    {
        Objects.requireNonNull(name);
        // Display names compare in any case, so "large" gives Large; null fails in requireNonNull
        // before the loop.
        for(PreviewSize ps : values())
        {
            if(ps.display_name.equalsIgnoreCase(name))
                return ps;
        }
        throw new IllegalStateException("Illegal preview size display name: " + name);
    }

    public static PreviewSize getDefault()
    {
        return Small;
    }
}
