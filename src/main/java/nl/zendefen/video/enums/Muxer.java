package nl.zendefen.video.enums;

import java.util.Objects;

/**
 * This enum lists the supported muxers, which can be selected by the user.
 * Each muxer has its GStreamer short name, the proposed default extension
 * and its full name, suitable for presentation to a user.
 *
 */
public enum Muxer {

    MPEG4("MPEG4", "", "MPEG4"),
    MPEGTS("MPEGTS", "", "MPEG Transport Stream"),
    MATROSKA("MATROSKA", "mkv", "Matroska Video");

    public final String shortName;
    public final String defaultExtension;
    public final String displayName;

    private Muxer(String shortName, String defaultExtension, String displayName) {
        this.shortName = Objects.requireNonNull(shortName);
        this.defaultExtension = Objects.requireNonNull(defaultExtension);
        this.displayName = Objects.requireNonNull(displayName);
    }
}
