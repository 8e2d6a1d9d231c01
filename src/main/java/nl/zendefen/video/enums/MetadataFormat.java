package nl.zendefen.video.enums;

import java.util.Objects;

/**
 * This enum is used to specify the metadata format in which the app requests
 * embedded metadata to be used for extraction. Each enumerant has the GStreamer
 * mime type, which will be advertised to the track when muxing. Additionally it
 * has a short name to allow for easy user interaction,as well as a full name
 * for presentation to the user.
 */
public enum MetadataFormat {
    None(null, "none", "No metadata track"),
    GoogleCAMM("application/gyro", "camm", "Google CAMM track"),
    GoProTelemetry("application/x-gpmf", "gopro", ""),
    STANAG4609("", "stanag", "MISB0601 UAS local dataset");

    public final String mimetype;
    public final String shortName;
    public final String displayName;

    private MetadataFormat(String mimetype, String short_name, String full_name) {
        this.mimetype = mimetype;
        this.shortName = Objects.requireNonNull(short_name);
        this.displayName = full_name;
    }

    public static MetadataFormat fromShortName(String short_name) {
        if (short_name == null) return None;

        for (MetadataFormat e: MetadataFormat.values()) {
            if(e.shortName.equalsIgnoreCase(short_name)) return e;
        }
        throw new IllegalArgumentException("Illegal MetadataFormat enumerant!");
    }

    public static MetadataFormat fromMime(String mime) {
        if (mime == null) return None;

        for (MetadataFormat e: MetadataFormat.values()) {
            // None has no mime type, so compare from the non-null argument
            if(mime.equalsIgnoreCase(e.mimetype)) return e;
        }
        throw new IllegalArgumentException("Illegal MetadataFormat enumerant!");
    }
}
