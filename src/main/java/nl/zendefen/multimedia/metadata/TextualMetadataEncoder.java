/*
 * Turns the most recently submitted location and UTC timestamp into one CSV text line per emitted
 * frame, and puts a start marker before the output of the first call. Callers submit a timestamp
 * and a location, set the presentation time, then call encodeData once per video frame. Each
 * emitted buffer consumes the stored location, so a given position is written at most once.
 */
package nl.zendefen.multimedia.metadata;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

public class TextualMetadataEncoder implements IMetadataEncoder {

    private static final String logtag = TextualMetadataEncoder.class.getSimpleName();
    private MediaFormat format = new MediaFormat();

    /**
     * Milliseconds since the epoch, as submitted; reset to -1 after each emitted buffer.
     */
    private double data_timestamp_utc_millis = 0;
    private Location data_location = null;
    private boolean requireNonZeroPos = false;
    private long pts = -1;
    private long pollcount = 0;
    private long last_emit_time_millis = -1;
    /**
     * Zero or below disables frame skipping in encodeData; the ratio that uses it is computed
     * there.
     */
    private long max_emit_fps = -1;
    private long fps = 1;

    /**
     * mime is checked before expectedFPS, so a null mime throws NullPointerException even when the
     * rate is also invalid.
     */
    public TextualMetadataEncoder(final String mime, final long expectedFPS) {
        this.format.setString(MediaFormat.KEY_MIME, Objects.requireNonNull(mime));
        if(expectedFPS <= 0L) {
            throw new IllegalArgumentException("Expected FPS cannot be lower than or equal to zero!");
        }
        this.fps = expectedFPS;
    }

    public TextualMetadataEncoder(final long expectedFramesPerSecond) {
        this("application/gyro", expectedFramesPerSecond);
    }

    @Override
    public MediaFormat getMediaFormat() {
        return this.format;
    }

    @Override
    public boolean feedLabpanoData() {
        return false;
    }

    @Override
    public void submitTimestampMillisUTC(double timestampMillis) {
        this.data_timestamp_utc_millis = timestampMillis;
    }

    @Override
    public void submitLocation(Location location) {
        this.data_location = location;
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
    }

    @Override
    public ByteBuffer encodeData() {
        // Post-increment: the first call sees 0, so the header call is never skipped and line
        // indices start at 0.
        long pollcount = this.pollcount++;
        ByteBuffer ret = null;

        if(pollcount > 0) {
            // Example: fps 30 and max 10 give a stride of 3, so polls 3, 6 and 9 pass while 1, 2,
            // 4 and 5 return null; skipped polls keep the stored location for a later call.
            if(this.max_emit_fps > 0) {
                // A maximum above the expected rate means every frame may be emitted
                long nth_frame = (pollcount % Math.max(1, this.fps / this.max_emit_fps));
                if(nth_frame != 0) {
                    return null;
                }
            }
        }

        if(this.data_location != null) {
            double timestampSeconds = data_timestamp_utc_millis / 1000.0;
            double longitude = this.data_location.getLongitude();
            double latitude = this.data_location.getLatitude();

            // With the flag set, a position with either coordinate exactly zero produces no line.
            if (!requireNonZeroPos || (longitude != 0 && latitude != 0)) {
                // Fields are poll index, PTS in microseconds (-1 until set), latitude, longitude
                // and seconds; e.g. poll 3, PTS 100000, 52.0, 4.3 and 1500 ms give
                // "3,100000,52.000000,4.300000,1.500000\r\n".
                String line = String.format(Locale.ENGLISH, "%d,%d,%f,%f,%f\r\n", pollcount, this.pts, latitude, longitude, timestampSeconds);
                byte[] bytesLine = line.getBytes(StandardCharsets.UTF_8);
                ret = ByteBuffer.wrap(bytesLine);
            }
        }

        if(pollcount == 0) {
            int sizeadd = ret != null ? ret.capacity() : 0;

            final String startString = "=== START OF RECORDING ===\r\n";
            final byte[] startBytes = startString.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buff = ByteBuffer.allocate(startBytes.length + sizeadd);
            buff.put(startBytes);

            if(ret != null)
                buff.put(ret);
            buff.flip();
            ret = buff;
        }

        // State is cleared below only when something is returned, so a location that was not
        // written survives to the next call.
        if(ret == null) {
            return null;
        }

        this.data_location = null;
        this.data_timestamp_utc_millis = -1;
        this.last_emit_time_millis = System.currentTimeMillis();
        return ret;
    }

    public long getMaxEmitFPS() {
        return this.max_emit_fps;
    }

    public void setMaxEmitFPS(long maxFPS) {
        this.max_emit_fps = maxFPS;
    }

    @Override
    public void setPTSMicros(long presentationTimeMicros) {
        this.pts = presentationTimeMicros;
    }

    public boolean getRequireNonZeroPosition() {
        return this.requireNonZeroPos;
    }

    public void setRequireNonZeroPosition(boolean newVal) {
        this.requireNonZeroPos = newVal;
    }
}
