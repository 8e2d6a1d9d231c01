/*
 * Decorator that forwards every input and format call to a wrapped encoder and throttles
 * encodeData by wall-clock time. It returns null without calling the inner encoder until
 * 1000/max_fps milliseconds have passed since its last non-null buffer.
 */
package nl.zendefen.multimedia.metadata.decorators;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.multimedia.metadata.IMetadataEncoder;

public class MetadataFramerateLimiter implements IMetadataEncoder {

    private IMetadataEncoder internal_encoder;
    private int max_fps = -1;
    /**
     * -1 means no buffer has been produced yet, so the first encodeData call is never throttled.
     */
    private long last_buffer_timestamp_millis = -1;

    public MetadataFramerateLimiter(IMetadataEncoder internal, int maxFPS) {
        this.internal_encoder = Objects.requireNonNull(internal);
        this.max_fps = maxFPS;
    }

    public int getMaxFPS() {
        return this.max_fps;
    }

    public void setMaxFPS(int fps) {
        this.max_fps = fps;
    }

    public IMetadataEncoder getInternalEncoder() {
        return this.internal_encoder;
    }

    @Override
    public MediaFormat getMediaFormat() {
        return this.internal_encoder.getMediaFormat();
    }

    @Override
    public void submitTimestampMillisUTC(double timestampMillis) {
        this.internal_encoder.submitTimestampMillisUTC(timestampMillis);
    }

    @Override
    public void submitLocation(Location location) {
        this.internal_encoder.submitLocation(location);
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
        this.internal_encoder.submitSensorEvent(event);
    }

    @Override
    public void setPTSMicros(long presentationTimeMicros) {
        this.internal_encoder.setPTSMicros(presentationTimeMicros);
    }

    @Override
    public boolean feedLabpanoData() {
        return this.internal_encoder.feedLabpanoData();
    }

    @Override
    public ByteBuffer encodeData() {
        long currmillis = System.currentTimeMillis();

        if(this.max_fps > 0) {
            // Integer division: a max of 4 gives 250 ms, while any max above 1000 gives 0 and
            // never throttles; a max of zero or below skips this check entirely.
            long waitTimeMillis = 1000 / this.max_fps;
            long millisSinceLastDataEncode = currmillis - this.last_buffer_timestamp_millis;
            if(this.last_buffer_timestamp_millis >= 0 && millisSinceLastDataEncode < waitTimeMillis) {
                return null;
            }
        }

        // Throttled calls never reach the inner encoder, so its own per-call state, such as a poll
        // counter, advances only on calls that are let through.
        ByteBuffer buff = this.internal_encoder.encodeData();
        if(buff == null) {
            return null;
        }
        // Stamped only on non-null output, using the time read before the inner call, so an empty
        // inner result does not start a new wait.
        this.last_buffer_timestamp_millis = currmillis;
        return buff;
    }
}
