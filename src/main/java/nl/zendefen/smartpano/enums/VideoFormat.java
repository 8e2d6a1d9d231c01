/*
 * Lists the output container formats by name, with parsing from a name, the full name list and
 * each format's file extension.
 */
package nl.zendefen.smartpano.enums;

public enum VideoFormat
{
    MP4("MP4"),
    MP4GoPro("MP4GoPro"),
    MPEGTS("MPEGTS"),
    MPEGTSKLV("MPEGTSKLV");

    /**
     * This public field is separate from the inherited name() method, though for every constant
     * the two hold the same text.
     */
    public final String name;

    VideoFormat(String n)
    {
        name = n;
    }

    /**
     * Null and empty input are rejected up front with their own message; otherwise the match
     * ignores case, so "mpegts" gives MPEGTS.
     */
    public static VideoFormat fromString(String name)
    {
        if(name == null || name.equals(""))
            throw new IllegalArgumentException("Cannot obtain VideoFormat from null or empty string!");
        for(VideoFormat vf : values())
        {
            if(vf.name.equalsIgnoreCase(name))
                return vf;
        }
        throw new IllegalArgumentException("Illegal video format name!");
    }

    /**
     * Names come out in declaration order: MP4, MP4GoPro, MPEGTS, MPEGTSKLV.
     */
    public static String[] getNames()
    {
        VideoFormat[] values = VideoFormat.values();
        int amount = values.length;
        String[] out = new String[amount];
        for(int i = 0; i < amount; i++)
            out[i] = values[i].name;
        return out;
    }

    /**
     * Returns the default video file extension for this format, or null if
     * none is known.
     */
    public String getExtension()
    {
        // Both MP4 variants share "mp4" and both transport-stream variants share "ts". The null
        // after the switch is reached only by a constant with no case here.
        switch(this)
        {
            case MP4:
                return "mp4";
            case MP4GoPro:
                return "mp4";
            case MPEGTS:
                return "ts";
            case MPEGTSKLV:
                return "ts";
        }
        // No known value could be returned
        return null;
    }

}
