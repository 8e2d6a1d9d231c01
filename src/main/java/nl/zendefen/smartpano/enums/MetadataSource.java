/*
 * Names the sources of stitching and encoding metadata. Each has a short name for commands or
 * filenames and a longer display text, and a short name can be resolved back to its source.
 */
package nl.zendefen.smartpano.enums;

/**
 * Denotes the source of metadata used to stitch/encode imaging data with.
 */
public enum MetadataSource
{
    None("none", "No metadata source; all metadata is static"),
    InternalSensors("internal", "Use the builtin sensors available to the Android system"),
    AndroidBroadcast("abc", "Listen to Android broadcasts with sensor info from other ZendeFen apps");

    /**
     * Short string describing the metadata source;
     * may be used in start commands or video filenames, etc
     */
    public final String shortName;

    /**
     * String describing this metadata source in more detail;
     * may be used in user interfaces or descriptions
     */
    public final String displayName;

    MetadataSource(String short_name, String display_name)
    {
        shortName = short_name;
        displayName = display_name;
    }

    /**
     * Matches short names in any case, so "ABC" gives AndroidBroadcast. Null falls back to None,
     * while an empty or unknown name throws.
     */
    public static MetadataSource fromShortName(String shortname)
    {
        if(shortname == null)
            return None; //Return None when short name is not set.
        for(MetadataSource ms : values())
        {
            if(ms.shortName.equalsIgnoreCase(shortname))
                return ms;
        }
        throw new IllegalArgumentException("Illegal metadata source enumerant!");
    }
}
