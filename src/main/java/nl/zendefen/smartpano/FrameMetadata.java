/*
 * Holds timing and position data for one camera frame and renders it as a CSV row matching
 * getLineHeader. Frame number, capture times and the sync flag are fixed at construction. Later
 * stages fill in recording index and PTS fields, which print as "n/a" while still negative.
 */
package nl.zendefen.smartpano;

import java.util.Locale;

import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.multimedia.metadata.providers.BroadcastMetadataReceiver;

public class FrameMetadata {
    public double gps_internal_longitude = 0;
    public double gps_internal_latitude = 0;
    public double gps_internal_altitude = 0;
    /**
     * -1 marks "not yet known", and formatLine prints any negative value here as "n/a".
     */
    public long recording_framenumber = -1;
    public long expected_orig_framenumber = -1;
    public long encoder_pts_us = -1;
    public long video_pts_us = -1;

    public BroadcastMetadataReceiver.BroadcastMetadataSet last_broadcast_data;
    public TimestampCollection encoder_dequeue_timestamps;

    /**
     * The constructor sets these, and they can't change afterwards.
     */
    public final long orig_framenumber;
    public final long ts_orig_pilot_ns;
    public final long ts_orig_pilot_ms;
    public final boolean frame_was_sync;

    public final int cfg_memomotion_ratio;

    public FrameMetadata(
            int memomotion_ratio,
            long frame_number,
            long time_pilot_ns,
            long time_pilot_ms,
            boolean sync_frame) {
        cfg_memomotion_ratio = memomotion_ratio;
        orig_framenumber = frame_number;
        ts_orig_pilot_ms = time_pilot_ms;
        ts_orig_pilot_ns = time_pilot_ns;
        frame_was_sync = sync_frame;
    }

    public static String getLineHeader() {
        // Eight columns in the same order as formatLine. The GPS, broadcast, dequeue-timestamp and
        // memomotion fields are never written to the row.
        return "smd_event_number,cam_frameindex,expected_recording_frameindex,original_ns,original_ms,original_sync_flag,encoder_pts_us,video_pts_us";
    }

    private static String naOrValue(long val) {
        // Any negative value, not only -1, is shown as "n/a".
        if (val < 0)
            return "n/a";
        else
            return Long.toString(val);
    }

    public String formatLine() {
        // A fixed locale keeps digits and booleans independent of the device locale, and %b prints
        // true or false.
        return String.format(Locale.ENGLISH,
                "%s,%d,%s,%d,%d,%b,%s,%s",
                naOrValue(recording_framenumber),
                orig_framenumber,
                naOrValue(expected_orig_framenumber),
                ts_orig_pilot_ns,
                ts_orig_pilot_ms,
                frame_was_sync,
                naOrValue(encoder_pts_us),
                naOrValue(video_pts_us));
    }
}
