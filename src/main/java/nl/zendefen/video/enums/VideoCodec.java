package nl.zendefen.video.enums;

import java.util.Objects;

/**
 * Enumerates supported video codecs. Each enumerant has a short name, an
 * alternate short name, the GStreamer and Android mime types and a display
 * name for presentation to the user.
 *
 */
public enum VideoCodec {
    H264("", "", "video/x-h264", "video/avc", ""),
    H265("", "HEVC", "video/x-h265", "video/hevc", "H.265/HEVC video");

    public final String short_name;
    public final String alternate_short_name;
    public final String displayname;
    public final String mime_gstreamer;
    public final String mime_android;

    private VideoCodec(String short_name, String alternate_short_name, String gstreamer_mime, String android_mime, String displayName) {
        this.short_name = Objects.requireNonNull(short_name);
        this.alternate_short_name = Objects.requireNonNull(alternate_short_name);
        this.displayname = Objects.requireNonNull(displayName);
        this.mime_gstreamer = Objects.requireNonNull(gstreamer_mime);
        this.mime_android = Objects.requireNonNull(android_mime);
    }

}
