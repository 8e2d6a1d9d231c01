/*
 * One entry of the worker config's "video-streams" list: where a live stream goes (a udp://host:port
 * URL, MPEG-TS), how it is encoded (codec, size, frame rate, bitrate), which metadata it carries and
 * from where, and whether it has a PTZ node. Fields left out of the JSON stay null until
 * fillBlanksWithDefaults; the stream URL has no default.
 */
package nl.zendefen.smartpano.mms.streaming;

import com.google.gson.annotations.SerializedName;

import nl.zendefen.core.metadata.gpmf.GPMFConfig;
import nl.zendefen.core.metadata.misb0601.MISB0601Config;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.configuration.PTZNodeConfig;
import nl.zendefen.smartpano.enums.MetadataSource;
import nl.zendefen.video.enums.BitrateMode;
import nl.zendefen.video.enums.MetadataFormat;
import nl.zendefen.video.enums.StreamProtocol;
import nl.zendefen.video.enums.VideoCodec;

/**
 * Gson fills these fields from one JSON object, and each annotated field takes either the
 * hyphenated or the underscored key. fillBlanksWithDefaults then replaces every null it covers, so
 * the getters that return primitives (int, long, float, boolean) must only be called after it: on
 * a null field, unboxing throws NullPointerException. stream_url, bitrate_mode and ptz_node get no
 * default and may stay null. setBitrate is the only mutator, and its value survives a later
 * fillBlanksWithDefaults because that method skips fields that are not null.
 */
public class StreamConfig extends SerializableBase {
    /**
     * Gson writes the "value" name when it serializes; it reads both names.
     */
    @SerializedName(value = "enabled", alternate = "is_enabled")
    private Boolean is_enabled;
    @SerializedName(value = "stream-url", alternate = "stream_url")
    private String stream_url;
    private StreamProtocol protocol;
    @SerializedName(value = "aggregate-packets", alternate = "aggregate_packets")
    private Boolean aggregate_packets;
    /** Negative: the size the protocol suggests. */
    @SerializedName(value = "muxer-buffer-size", alternate = "muxer_buffer_size")
    private Integer muxer_buffer_size;
    @SerializedName(value = "video-codec", alternate = "video_codec")
    private VideoCodec video_codec;
    @SerializedName(value = "video-width", alternate = "video_width")
    private Integer video_width;
    @SerializedName(value = "video-height", alternate = "video_height")
    private Integer video_height;
    @SerializedName(value = "video-framerate", alternate = "video_framerate")
    private Float video_framerate;
    private Long bitrate;
    /** Null: the codec picks its own mode. */
    @SerializedName(value = "bitrate-mode", alternate = "bitrate_mode")
    private BitrateMode bitrate_mode;
    /** Seconds between key frames; negative leaves it to the codec. */
    @SerializedName(value = "iframe-interval", alternate = "iframe_interval")
    private Integer iframe_interval;
    @SerializedName(value = "metadata-format", alternate = "metadata_format")
    private MetadataFormat metadata_format;
    @SerializedName(value = "metadata-source", alternate = "metadata_source")
    private MetadataSource metadata_source;
    private MISB0601Config misb0601;
    private GPMFConfig gpmf;
    @SerializedName(value = "enable-ptz", alternate = "enable_ptz")
    private Boolean enable_ptz;
    @SerializedName(value = "ptz-node", alternate = "ptz_node")
    private PTZNodeConfig ptz_node;

    /**
     * Only null fields change, so JSON values survive and a second call does nothing; e.g. JSON
     * with just a stream-url becomes H.264, 1920x960, 7 fps, 4,000,000 bit/s.
     */
    public void fillBlanksWithDefaults() {
        if (is_enabled == null) is_enabled = true;
        if (protocol == null) protocol = StreamProtocol.MPEGTS;
        if (aggregate_packets == null) aggregate_packets = false;
        if (muxer_buffer_size == null) muxer_buffer_size = -1;
        if (video_codec == null) video_codec = VideoCodec.H264;
        if (video_width == null) video_width = 1920;
        if (video_height == null) video_height = 960;
        if (video_framerate == null) video_framerate = 7.0f;
        if (bitrate == null) bitrate = 4_000_000L;
        // One key frame per second, so at the default 7 fps about every seventh frame is a key
        // frame.
        if (iframe_interval == null) iframe_interval = 1;
        if (metadata_format == null) metadata_format = MetadataFormat.None;
        if (metadata_source == null) metadata_source = MetadataSource.None;
        if (misb0601 == null) misb0601 = new MISB0601Config("SmartPano", "SmartPano", "SmartPano");
        if (gpmf == null) gpmf = new GPMFConfig();
        if (enable_ptz == null) enable_ptz = false;
    }

    /**
     * Null counts as enabled, so this gives true even before fillBlanksWithDefaults has run.
     */
    public boolean getIsEnabled() { return is_enabled == null || is_enabled; }
    /**
     * Null when the JSON had no stream URL, since fillBlanksWithDefaults sets none.
     */
    public String getStreamUrl() { return stream_url; }
    public StreamProtocol getProtocol() { return protocol; }
    /**
     * This and the other primitive getters unbox their field and throw on null if the key was
     * missing and defaults were not filled.
     */
    public boolean getAggregatePackets() { return aggregate_packets; }
    public int getInternalMuxerBufferSize() { return muxer_buffer_size; }
    public VideoCodec getVideoCodec() { return video_codec; }
    public int getVideoWidth() { return video_width; }
    public int getVideoHeight() { return video_height; }
    public float getVideoFramerate() { return video_framerate; }
    public long getBitrate() { return bitrate; }
    /**
     * Overrides the JSON or default bitrate; after this, fillBlanksWithDefaults leaves the new
     * value alone.
     */
    public void setBitrate(long bitrate) { this.bitrate = bitrate; }
    /**
     * Can return null even after defaults are filled.
     */
    public BitrateMode getBitrateMode() { return bitrate_mode; }
    public int getCodecIFrameInterval() { return iframe_interval; }
    public MetadataFormat getMetadataFormat() { return metadata_format; }
    public MetadataSource getMetadataSource() { return metadata_source; }
    public MISB0601Config getMISB0601Config() { return misb0601; }
    public GPMFConfig getGPMFConfig() { return gpmf; }
    public boolean getEnablePTZ() { return enable_ptz; }
    /**
     * Not defaulted, so it can be null even when getEnablePTZ is true.
     */
    public PTZNodeConfig getPTZNodeConfig() { return ptz_node; }
}
