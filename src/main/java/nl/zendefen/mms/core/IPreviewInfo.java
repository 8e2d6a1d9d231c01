package nl.zendefen.mms.core;

/**
 * Represents preview information (as for streaming protocols for MMS).
 */
public interface IPreviewInfo {
    /**
     * The name of the camera in which this stream is sourced.
     */
    String getName();

    /**
     * The url for streaming the preview.
     */
    String getUrl();

    /**
     * The port to be used when streaming the preview over MMS.
     */
    int getPushPort();

    /**
     * The codec name for the MMS stream. For example, h264.
     */
    String getCodec();

    /**
     * Gets the protocol type of the stream.
     */
    String getType();

    /**
     * The resolution of the MMS stream.
     */
    String getResolution();

    /**
     * The bandwidth of the MMS stream, in Kbps.
     */
    int getBandwidthKbps();
}
