/*
 * Defines how a metadata source is driven: callers push the latest UTC time, location, sensor
 * events, frame time and PTS through the submit and set methods, then call encodeData to get one
 * chunk, or null when nothing is pending. The MediaFormat describes the track that these chunks
 * belong to.
 */
package nl.zendefen.multimedia.metadata;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Interface to use metadata encoders that are supplied to the muxer.
 */
public interface IMetadataEncoder {
    /**
     * Returns a MediaFormat object to associate with the metadata encoder track.
     * It is used by the muxer to configure the track.
     *
     * @return MediaFormat for the metadata encoder.
     */
    MediaFormat getMediaFormat();

    /**
     * Submits a Unix timestamp of current UTC time.
     *
     * @param timestamp_millis_unix The number of milliseconds that elapsed since Jan 1, 1970
     */
    void submitTimestampMillisUTC(double timestamp_millis_unix);

    /**
     * Submits a location object.
     *
     * @param location The location object.
     */
    void submitLocation(Location location);

    /**
     * Submit (sensor) event information to the encoder. Some encoders ignore sensor events.
     *
     * @param event The sensor event object.
     */
    void submitSensorEvent(SensorEvent event);

    /**
     * Does nothing by default, so only encoders that use a per-frame UTC time, such as
     * MISB0601MetadataEncoder, need to override it.
     */
    default void submitFrameTimeMicrosUTC(long frame_time_micros_utc) {
        // Not implemented, unless needed.
    }

    /**
     * Sets the PTS for the current input data.
     *
     * @param ptsMicros The Presentation time stamp (microseconds).
     */
    void setPTSMicros(long ptsMicros);

    /**
     * Returns a flag indicating if the data needs to be fed into the (Lab)panometadata encoder.
     * Only when explicitly set, the data will be included.
     *
     * @return boolean flag indicating requirement of panometadata.
     */
    boolean feedLabpanoData();

    /**
     * Generates another chunk of metadata encoded as a ByteBuffer.
     *
     * @return The metadata frame data, or null if there is nothing to write.
     */
    ByteBuffer encodeData();

}
