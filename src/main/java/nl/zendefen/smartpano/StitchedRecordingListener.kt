/*
 * Handles recorder callbacks for a stitched recording by pairing each encoded frame with queued
 * metadata, deciding which frames to keep, and logging per-frame data. getMetadata takes entries
 * from the service's frameMetaQueue until one lies within one frame duration of the encoder
 * timestamp. onFrameEncoded then renumbers that frame to cover gaps in the source numbering,
 * appends it to the encoded log and passes it to recorderService.writeRecordingMetaData. It ends
 * by writing a CSV timing line to the bookkeeping writer. A shared detached flag is checked before
 * and after each write so that a detached listener stops writing. Only the writers are guarded by
 * locks; the counters and the last saved position are plain fields.
 */
package nl.zendefen.smartpano

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import java.io.FileWriter
import java.util.concurrent.atomic.AtomicBoolean

import nl.zendefen.core.Logger
import nl.zendefen.core.gps.WGS84
import nl.zendefen.core.gps.math.Haversine
import nl.zendefen.core.timing.TimestampCollection
import nl.zendefen.core.timing.clocks.Clock
import nl.zendefen.multimedia.metadata.IMetadataEncoder
import nl.zendefen.multimedia.metadata.providers.BroadcastMetadataReceiver
import nl.zendefen.multimedia.muxing.IMediaMuxer
import nl.zendefen.smartpano.activities.config
import nl.zendefen.smartpano.mms.AndroidInternalSensorData

/**
 * detached is owned and set by the caller. A null encodedLog or bookkeeping writer skips that
 * output. smdGeneration is only passed through to writeRecordingMetaData.
 */
class StitchedRecordingListener internal constructor(
    private val detached: AtomicBoolean,
    private val encodedLog: FileWriter?,
    private val recorderService: RecorderService,
    private val smdGeneration: Int,
    private val bookkeeping: FileWriter?
) : Recorder.RecorderListener {
    private val logtag = "Recorder"
    /**
     * Null until the distance filter stores its first position; it then holds the position of the
     * last frame that was kept.
     */
    private var last_saved_latitude: Double? = null
    private var last_saved_longitude: Double? = null
    /**
     * Running total of detected source-frame gaps; it is added to every later recording frame
     * number, so numbering never falls back after a gap.
     */
    private var num_frame_skips: Long = 0
    /**
     * -1 means no frame has been seen yet, so the first expected number starts from 0.
     */
    private var last_orig_framenumber: Long = -1
    private var encodedHeaderWritten = false
    /**
     * Makes the first frame pass regardless of the distance filter.
     */
    private var first_written = false
    private var wroteFirstBookkeepingLine = false
    override fun onStarted() {
        Log.i(logtag, "Recording started")
    }

    override fun onStopped() {
        Log.i(logtag, "Recording stopped")
    }

    override fun onDisposed() {}
    override fun onFrameEncoded(
        metadata: FrameMetadata?,
        encoder_pts_us: Long,
        sensorData: AndroidInternalSensorData?,
        skipped_on_purpose: Boolean
    ) {
        if (detached.get()) {
            return
        }
        // Wall-clock time is taken first, before any logging or locking, and is passed on to
        // writeRecordingMetaData.
        val currTimeMillis = System.currentTimeMillis()
        if (metadata == null) {
            Logger.warning(
                logtag,
                "Got onFrameEncoded without metadata! Can not write a proper sentence for this"
            )
        }
        // Taken on every call, even without metadata; the same snapshot supplies the FRAME_
        // columns of the bookkeeping line.
        val encoder_dequeue_clocks = Clock.getTimestamps()
        if (metadata != null) {
            metadata.encoder_dequeue_timestamps = encoder_dequeue_clocks
        }
        val recording_framenumber: Long
        if (metadata != null) {
            // detect if the next recorded equirect frame doesn't directly follow after the previous one
            var expected_framenum: Long =
                if (last_orig_framenumber < 0) 0 else last_orig_framenumber
            // The first recorded frame (recording_framenumber 0) expects the last original number
            // unchanged; later frames expect it plus the ratio. Example: last 40, ratio 4 gives an
            // expected 44.
            if (metadata.recording_framenumber > 0) {
                expected_framenum += metadata.cfg_memomotion_ratio
            }
            // Updated before the skipped_on_purpose return, so intentionally skipped frames still
            // move the expected sequence forward and are not counted as gaps.
            last_orig_framenumber = metadata.orig_framenumber
            if (skipped_on_purpose) {
                return
            }
            metadata.expected_orig_framenumber = expected_framenum
            if (metadata.expected_orig_framenumber != metadata.orig_framenumber) {
                Logger.warning(
                    logtag,
                    "Detected possible skipped frame, expected " + expected_framenum + ", got: " + metadata.orig_framenumber
                )
                // Integer division by the ratio. Example: expected 44, got 52, ratio 4 gives 2
                // skipped.
                var num_skipped: Long =
                    Math.abs(expected_framenum - metadata.orig_framenumber) / metadata.cfg_memomotion_ratio
                // A gap smaller than the ratio gives 0 after division. Example: expected 44, got
                // 46, ratio 4 gives 0, raised to 1. A number below the expected one stays at 0.
                if (num_skipped == 0L && metadata.orig_framenumber > expected_framenum) {
                    num_skipped = 1
                }
                Logger.debug(logtag, "SMD frame numbers will be incremented with $num_skipped")
                num_frame_skips += num_skipped
            }
            // The +1 makes numbering 1-based. Example: metadata value 5 with 2 accumulated skips
            // gives 8.
            recording_framenumber = metadata.recording_framenumber + num_frame_skips + 1
            // Written back so that formatLine and writeRecordingMetaData both see the renumbered
            // value.
            metadata.recording_framenumber = recording_framenumber
            if (encodedLog != null) {
                synchronized(encodedLog) {
                    // Checked again under the lock, because detaching may happen between the
                    // earlier check and acquiring the writer.
                    if (detached.get()) {
                        return
                    }
                    // The header is written only on this listener's first logged line.
                    if (!encodedHeaderWritten) {
                        encodedLog.write(FrameMetadata.getLineHeader() + "\r\n")
                    }
                    encodedHeaderWritten = true
                    encodedLog.write(metadata.formatLine() + "\r\n")
                    encodedLog.flush()
                }
                if (detached.get()) {
                    return
                }
            }
        } else {
            // Without metadata the frame number is 0 and no encoded-log line is written, but the
            // service is still called with null metadata.
            recording_framenumber = 0
        }
        recorderService.writeRecordingMetaData(
            metadata,
            recording_framenumber,
            encoder_pts_us,
            currTimeMillis,
            sensorData?.gyroscope,
            sensorData?.acceleration,
            detached,
            smdGeneration
        )
        if (detached.get()) {
            return
        }
        // The reference is read under the service's lock, so this call works on one consistent
        // snapshot.
        val lastSmdTimestamps: TimestampCollection? =
            synchronized(recorderService.last_smd_lock) {
                recorderService.last_smd_timestamps
            }
        if (lastSmdTimestamps != null && bookkeeping != null) {
            // the header line is only produced once, before the first data line
            var headerLine: String? = null
            if (!wroteFirstBookkeepingLine) {
                // Column order must match the data loops below: frame number, pts, one FRAME_
                // column per dequeue clock, then one LSMD_ column per last-SMD clock.
                var all_lines = "FRAMENUMBER,FRAME_PTS_MICROS"
                for (timestamp in encoder_dequeue_clocks.timestamps) {
                    all_lines += String.format(",FRAME_%s", timestamp.clock.id)
                }
                for (timestamp in lastSmdTimestamps.timestamps) {
                    all_lines += String.format(",LSMD_%s", timestamp.clock.id)
                }
                headerLine = all_lines + "\n"
                wroteFirstBookkeepingLine = true
            }
            var dataLine: String =
                String.format("%d,%d", recording_framenumber, encoder_pts_us)
            for (timestamp in encoder_dequeue_clocks.timestamps) {
                dataLine += String.format(",%d", timestamp.value)
            }
            for (timestamp in lastSmdTimestamps.timestamps) {
                dataLine += String.format(",%d", timestamp.value)
            }

            // The header and first data line are appended under the same lock, so the header
            // always comes before that data line in the file.
            synchronized(bookkeeping) {
                if (detached.get()) {
                    return
                }
                if (headerLine != null) {
                    bookkeeping.append(headerLine)
                }
                bookkeeping.append(dataLine + "\n")
            }
        }
    }

    /**
     * Returns false once detached, and true for the first call. After that it rejects frames that
     * lack a position or lie too close to the last kept one, but only when the distance filter is
     * enabled.
     */
    override fun shouldRecordFrame(meta: FrameMetadata?): Boolean {
        if (detached.get()) {
            return false
        }
        if (!first_written) {
            first_written = true
            return true
        }
        // Throws if config has not been set.
        val currentConfig = config!!
        if (currentConfig.enableDistanceFilter) {
            if (meta == null) {
                return false
            }
            val longitude: Double
            val latitude: Double
            if (config!!.useInternalGpsImu) {
                // A zero latitude or longitude counts as having no fix, so the frame is dropped.
                if (meta.gps_internal_longitude == 0.0 || meta.gps_internal_latitude == 0.0) {
                    return false
                }
                longitude = meta.gps_internal_longitude
                latitude = meta.gps_internal_latitude
            } else {
                val last_broadcast_data: BroadcastMetadataReceiver.BroadcastMetadataSet? =
                    meta.last_broadcast_data
                if (last_broadcast_data == null) {
                    return false
                }
                // Throws if the broadcast set lacks longitude or latitude.
                longitude = last_broadcast_data.longitude!!.toDouble()
                latitude = last_broadcast_data.latitude!!.toDouble()
            }
            val last_saved_latitude = this.last_saved_latitude
            val last_saved_longitude = this.last_saved_longitude
            if (last_saved_latitude != null && last_saved_longitude != null) {
                val current_location: WGS84 = WGS84(longitude, latitude)

                val last_saved: WGS84 = WGS84(last_saved_longitude, last_saved_latitude)
                // Haversine gives kilometres; times 1000 gives metres for comparison with the
                // configured minimum.
                val distance: Double = Haversine.calculateDistanceKm(
                    last_saved,
                    current_location
                ) * 1000
                // Published to the service even when the frame is then rejected.
                recorderService.distance_since_last = distance
                Logger.debug(logtag, "Distance since last saved frame: $distance")
                // Example: minimum 5 m, distance 3.2 m, rejected. The reference point is not
                // moved, so distance keeps adding up from the last kept frame.
                if (distance < currentConfig.distanceFilterMinDistanceMeters) {
                    return false
                }
                this.last_saved_latitude = latitude
                this.last_saved_longitude = longitude
            } else {
                // The first position seen becomes the reference, and the frame is kept.
                this.last_saved_latitude = latitude
                this.last_saved_longitude = longitude
            }
        }
        return true
    }

    /**
     * Takes entries from the queue for good: entries discarded before a match are lost to later
     * frames.
     */
    override fun getMetadata(buffInfo: MediaCodec.BufferInfo?): FrameMetadata? {
        var ret: FrameMetadata? = null
        if (detached.get()) {
            return null
        }
        val frame_duration_usec: Long =
            config!!.framerate.frame_duration_usec
        var num_stored_popped = 0
        var num_stored_popped_unsynced = 0
        // Traverse the queued metadata sets until we find one whose timestamp
        // lies within one frame duration of the timestamp in buffInfo
        while (!recorderService.getFrameMetaQueue().isEmpty()) {
            val popped: FrameMetadata = recorderService.getFrameMetaQueue().remove()!!
            // Nanoseconds to microseconds, the unit of presentationTimeUs.
            val popped_ts: Long = popped.ts_orig_pilot_ns / 1000
            // Example: frame duration 33333 µs, queued 1000000 µs, pts 1020000 µs gives a
            // difference of 20000, so it matches. buffInfo!! throws if null while the queue is
            // non-empty.
            if (Math.abs(popped_ts - buffInfo!!.presentationTimeUs) < frame_duration_usec) {
                ret = popped
                break
            }
            num_stored_popped++
            if (!popped.frame_was_sync) {
                num_stored_popped_unsynced++
            }
        }
        // Logged only when at least one discarded entry was not a sync frame.
        if (num_stored_popped_unsynced > 0) {
            Logger.debug(
                logtag,
                "Popped " + num_stored_popped + " frame metadata from queue that were not used, " + num_stored_popped_unsynced + " of which were unsync"
            )
        }
        // Null when the queue ran empty with no match; onFrameEncoded then uses frame number 0.
        if (ret == null) {
            Logger.error(
                logtag,
                "Could not obtain metadata for an encoded frame! Expect problems ahead!"
            )
        }
        return ret
    }

    override fun onMetadataEncoderCreated(meta_encoder: IMetadataEncoder?) {}

    override fun onVideoFormatCreated(videoFormat: MediaFormat?) {}

    override fun onAudioFormatCreated(audioFormat: MediaFormat?) {}

    override fun onMuxerCreated(muxer: IMediaMuxer?) {}

    override fun onCodecsConfigured() {}

    override fun onInitialized() {}

}
