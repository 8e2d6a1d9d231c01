/*
 * Pairs each known video codec with its MIME type and an integer codec value, both exposed as
 * public final fields.
 */
package nl.zendefen.multimedia.codecs;

/**
 * Static codec related data for known codecs.
 */
public enum WellknownCodec {
    H264("video/avc", 2),
    H265("video/hevc", 5);

    public final int android_codec_value;
    public final String android_codec_mimetype;

    WellknownCodec(String mime_type, int codec_value) {
        this.android_codec_value = codec_value;
        this.android_codec_mimetype = mime_type;
    }
}
