/*
 * Decorator that forwards all inputs to a wrapped encoder but advertises the SubRip MIME type
 * instead of the inner one. It wraps each non-empty inner buffer as a SubRip entry made of a
 * running index line, a timecode line and then the inner bytes. While forwarding presentation
 * times it also records the first one and the latest one.
 */
package nl.zendefen.multimedia.metadata.decorators;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.multimedia.metadata.IMetadataEncoder;

import org.joda.time.LocalTime;

public class SubRipTextDecorator implements IMetadataEncoder {
    private static final String logtag = SubRipTextDecorator.class.getSimpleName();
    /**
     * Static, so every instance returns the same MediaFormat object, and a change made through one
     * instance's getMediaFormat is seen by all of them.
     */
    private static final MediaFormat format = new MediaFormat();

    static {
        format.setString(MediaFormat.KEY_MIME, "application/x-subrip");
    }

    private IMetadataEncoder mInternal = null;
    /**
     * Next entry number; starts at 0 and advances only when the inner encoder produced bytes.
     */
    private long subIndex = 0;
    private boolean got_first_pts = false;
    private long pts_first = 0;
    private long pts_curr = 0;

    public SubRipTextDecorator(IMetadataEncoder internal) {
        this.mInternal = Objects.requireNonNull(internal);
    }

    @Override
    public MediaFormat getMediaFormat() {
        return SubRipTextDecorator.format;
    }

    @Override
    public void submitTimestampMillisUTC(double timestampMillis) {
        mInternal.submitTimestampMillisUTC(timestampMillis);
    }

    @Override
    public void submitLocation(Location location) {
        mInternal.submitLocation(location);
    }

    @Override
    public void submitSensorEvent(SensorEvent event) {
        mInternal.submitSensorEvent(event);
    }

    @Override
    public void setPTSMicros(long presentationTimeMicros) {
        mInternal.setPTSMicros(presentationTimeMicros);
        // Only the first call sets pts_first; later calls update only pts_curr.
        if(!got_first_pts) {
            this.pts_first = presentationTimeMicros;
            got_first_pts = true;
        }
        this.pts_curr = presentationTimeMicros;
    }

    @Override
    public boolean feedLabpanoData() {
        return this.mInternal.feedLabpanoData();
    }

    @Override
    public ByteBuffer encodeData() {
        ByteBuffer in = this.mInternal.encodeData();
        // Null or empty inner output yields null and consumes no index.
        if(in == null || in.remaining() == 0) {
            return null;
        }

        long curr_sub_index = this.subIndex++;

        // The entry stands at the latest presentation time, counted from the first one.
        LocalTime start = LocalTime.fromMillisOfDay((pts_curr - pts_first) / 1000);
        LocalTime end = start;

        String startSecondsString = String.format(Locale.ENGLISH, "%03d", start.millisOfSecond().get());

        String endSecondsString = String.format(Locale.ENGLISH, "%03d", end.millisOfSecond().get());

        String timecode_string = String.format(Locale.ENGLISH, "%02d:%02d:%02d,%s --> %02d:%02d:%02d,%s",
                start.hourOfDay().get(),
                start.minuteOfHour().get(),
                start.secondOfMinute().get(),
                startSecondsString,

                end.hourOfDay().get(),
                end.minuteOfHour().get(),
                end.secondOfMinute().get(),
                endSecondsString
        );

        // The entry header is the index, CRLF, the timecode, then CRLF; the inner payload follows
        // directly, and no blank separator line is added here.
        String subrip_entry = Long.toString(curr_sub_index) + "\r\n" + timecode_string + "\r\n";
        byte[] subrip_entry_bytes = subrip_entry.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Log.d(logtag, subrip_entry);

        // Sized from the inner buffer's capacity, while put copies only the bytes from its
        // position to its limit.
        ByteBuffer insertedData = ByteBuffer.allocate(subrip_entry_bytes.length + in.capacity());
        insertedData.put(subrip_entry_bytes);
        insertedData.put(in);
        insertedData.flip();

        return insertedData;
    }
}
