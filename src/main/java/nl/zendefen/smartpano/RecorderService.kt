/*
 * Runs the camera side of the app as a bound service. It sets up the stitcher, the optional GLES
 * and MMS preview stacks and the hub connection, and turns every stitched frame into metadata. A
 * start goes through startRecording, which opens the SMD log, checks storage and may wait for
 * fresh GPS; startRecordingInternal then opens the per-recording files, saves the start manifest
 * and starts a recorder. A stop goes through stopRecording under stopLock, which tears the
 * recording down in separate steps, some with time budgets, so one failing or hanging step does
 * not block the rest. Background threads (frame sync ticker, guard handler, flush tick,
 * low-battery loop) watch the session and call back into localStop or Globals.control. State such
 * as Globals.recording, sessionOpen and the log writers is shared across these threads, so it is
 * volatile or lock-guarded.
 */
package nl.zendefen.smartpano

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.SensorEvent
import android.media.Image
import android.media.ImageReader
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.view.get

import com.pi.pano.ChangeResolutionListener
import com.pi.pano.PanoSDKListener
import com.pi.pano.PiPano
import com.pi.pano.PilotSDK

import java.io.Closeable
import java.io.File
import java.io.FileWriter
import java.io.Flushable
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import nl.zendefen.core.Logger
import nl.zendefen.core.framework.observable.IObserver
import nl.zendefen.core.framework.observable.observers.TimestampedValueBoxObserver
import nl.zendefen.core.nmea.messages.custom.NFMessage
import nl.zendefen.core.nmea.messages.custom.SFMessage
import nl.zendefen.core.nmea.messages.custom.SMDMessage
import nl.zendefen.core.nmea.messages.custom.SMDMessageLayout
import nl.zendefen.core.statistics.window.LongWindow
import nl.zendefen.core.timing.TimeUnit
import nl.zendefen.core.timing.TimestampCollection
import nl.zendefen.core.timing.clocks.Clock
import nl.zendefen.graphics.gles.GLESThread
import nl.zendefen.graphics.gles.SurfaceCropper
import nl.zendefen.graphics.gles.blit.PTZBlitAttributesUpdater
import nl.zendefen.mms.Recording
import nl.zendefen.mms.core.IHub
import nl.zendefen.mms.core.protocol.datastructures.Telemetry
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.mms.sio.SocketIOHubFactory
import nl.zendefen.multimedia.codecs.WellknownCodec
import nl.zendefen.multimedia.metadata.IMetadataEncoder
import nl.zendefen.multimedia.metadata.encoderupdaters.BroadcastMetadataEncoderUpdater
import nl.zendefen.multimedia.metadata.providers.BroadcastMetadataReceiver
import nl.zendefen.multimedia.muxing.MuxerType
import nl.zendefen.smartpano.activities.MainActivity
import nl.zendefen.smartpano.activities.config
import nl.zendefen.smartpano.activities.gpsLogger
import nl.zendefen.smartpano.activities.mHandler
import nl.zendefen.smartpano.activities.smdLogger
import nl.zendefen.smartpano.activities.gpsInfo
import nl.zendefen.smartpano.enums.LabpanoCameraPreview
import nl.zendefen.smartpano.enums.LabpanoVideoFramerate
import nl.zendefen.smartpano.enums.PreviewMode
import nl.zendefen.smartpano.enums.VideoFormat
import nl.zendefen.smartpano.mms.HubGpsSource
import nl.zendefen.smartpano.mms.R
import nl.zendefen.smartpano.mms.Status
import nl.zendefen.smartpano.mms.mirror.RecordingMirror
import nl.zendefen.smartpano.mms.recordingmanifest.ApplicationVersion
import nl.zendefen.smartpano.mms.recordingmanifest.RecordingEndInfo
import nl.zendefen.smartpano.mms.recordingmanifest.RecordingManifest
import nl.zendefen.smartpano.mms.recordingmanifest.RecordingStartInfo
import nl.zendefen.smartpano.mms.storage.QuietFlusher
import nl.zendefen.smartpano.mms.storage.StopPlan
import nl.zendefen.smartpano.mms.storage.StorageProbe
import nl.zendefen.smartpano.mms.storage.StorageRoot
import nl.zendefen.smartpano.mms.stream.RecordingStream
import nl.zendefen.smartpano.mms.update.AppUpdater
import nl.zendefen.smartpano.mms.update.RootInstaller
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorker
import nl.zendefen.smartpano.watchdog.AppWatchdog
import nl.zendefen.smartpano.watchdog.RestartLog

/**
 * Clients bind through RecorderBinder and get this instance directly. setupPano must run before
 * anything else uses the lateinit activity, because the GPS and storage indicator loop and the
 * indicator helpers look up views through it.
 */
class RecorderService : Service() {
    companion object {
        private val logtag = "RecorderService"
    }

    var frameNumber: Int = 0

    // reported in the telemetry
    var distance_since_last = 0.0
    /**
     * Latest aggregation for the preferred GPS source. The broadcast observer registered in
     * onCreate writes it; updateCurrSMD, hasExternalGps and the telemetry read it.
     */
    var last_broadcast_agg_set: BroadcastMetadataReceiver.AggregateBroadcastMetadatataSet? = null
    /**
     * Last non-fused packet. An aggregation without such a packet does not clear it, so the date
     * fallback in updateCurrSMD and hasExternalGps keep the previous value.
     */
    var last_nf_message: NFMessage? = null
    /**
     * Last sensor-fused packet. Like last_nf_message, it is only replaced by a non-null packet,
     * never cleared.
     */
    var last_sf_message: SFMessage? = null
    /**
     * Guards last_smd_timestamps and last_smd_string so both are replaced together. onHubSMD reads
     * the string under this lock to recognise an echo of our own line.
     */
    internal val last_smd_lock = Any()
    internal var last_smd_timestamps: TimestampCollection? = null
    private var last_smd_string: String? = null

    /**
     * Is the recording waiting on GPS before it actually starts?
     */
    val isInGpsWait: Boolean
        get() = recording_gps_delayed_start_closeable != null


    private var smd_line_receiver: BroadcastMetadataReceiver? = null
    /**
     * Observer token of the encoder updater. Values below 0 mean no registration, and
     * unregisterSmdBroadcastListener then does nothing.
     */
    private var token_observer_meta_encoder = -1

    /**
     * Detaches the recorder's metadata encoder from the GPS broadcasts during a stop. It needs
     * both a receiver and a registered token; otherwise it is a no-op.
     */
    private fun unregisterSmdBroadcastListener() {
        if (smd_line_receiver != null && token_observer_meta_encoder >= 0) {
            smd_line_receiver!!.observable.removeObserver(token_observer_meta_encoder)
        }
    }

    /**
     * Wraps the encoder in an updater so every broadcast metadata set updates the encoder, and
     * keeps the token for the later removal. It relies on onCreate having created
     * smd_line_receiver.
     */
    private fun registerSmdBroadcastListener(enc: IMetadataEncoder) {
        val updater = BroadcastMetadataEncoderUpdater(enc)
        token_observer_meta_encoder = smd_line_receiver!!.observable.registerObserver(updater)
    }

    // The last accessed gps broadcast data
    val last_broadcast_data =
        TimestampedValueBoxObserver<BroadcastMetadataReceiver.BroadcastMetadataSet>(
            Clock.getWellknownClocks()
        )

    // The stitcher
    var mPilotSDK: PilotSDK? = null

    // De-/encoding metadata queue
    private val frameMetaQueue = ConcurrentLinkedQueue<FrameMetadata>()

    // The most recent camera frame metadata, looked up by surface timestamp
    private val recentFrameMeta = ArrayDeque<FrameMetadata>()
    /**
     * Capacity of recentFrameMeta. rememberFrameMeta drops the oldest entries beyond this, which
     * also bounds the linear search in lookupFrameMeta.
     */
    private val recentFrameMetaMax = 64

    /**
     * Input frame counter. onPiPanoEncoderSurfaceUpdate registers 1 per stitched frame, and
     * getTelemetryData turns the window into frames per second for the hub.
     */
    private val stats_input_fps = LongWindow(60, 1000L * 1000 * 5)

    // Current running configuration
    private var actualRecordingPath: String? = null
    /**
     * Folder of the open session. It is set in startRecording before any GPS wait or refusal, so
     * doStopRecording can still finalize files there after currentRecording has been cleared.
     */
    @Volatile
    private var sessionFolder: File? = null
    /**
     * The session with a storage identity, kept until doStopRecording ends. Unlike activeSession
     * it is not cleared when a storage loss is claimed, so the stop can still read session.lost
     * and shorten its budgets.
     */
    @Volatile
    private var openSession: Session? = null
    /**
     * Session the storage watchers act on. stopBecauseStorageLost swaps it to null with
     * compareAndSet, so only the first of several concurrent loss reports stops the recording.
     */
    private val activeSession = AtomicReference<Session?>(null)
    /**
     * Stitched recorder of the current recording. doStopRecording moves it into a local and nulls
     * this field before the bounded stop, so getCurrentFileSize sees no recorder while the stop
     * runs.
     */
    private var actualRecorder: Recorder? = null
    private var actualRecorderOptions: Recorder.RecorderOptions? = null
    /**
     * Cookie shared with the current recorder's event callback. Setting it to true makes that
     * callback ignore all further events; startStitchedRecording and doStopRecording both do this
     * before the recorder goes away.
     */
    @Volatile
    private var actualRecorderToken: AtomicBoolean? = null
    private var currentRecording: Recording? = null
    /**
     * Streamed recording in progress, or null. finishStreamRec swaps it out before finishing, so
     * start, stop and onDestroy can all call it safely in any order.
     */
    @Volatile
    private var currentStreamRec: RecordingStream.Rec? = null
    private var recordingMirror: RecordingMirror? = null
    private var recordingStream: RecordingStream? = null
    private var appUpdater: AppUpdater? = null

    /**
     * Serializes doStopRecording with the delayed GPS start. A stop and a delayed start therefore
     * never interleave their reads and writes of gpsWaitFor and the GPS wait closeable.
     */
    private val stopLock = Any()
    /**
     * Recording that waits for GPS. The delayed start compares it by identity and runs only while
     * it is still the same object, so a stop or a newer wait makes older posts stale.
     */
    @Volatile
    private var gpsWaitFor: Recording? = null
    /**
     * Lets the GPS observer post at most one delayed start per wait. The first notification that
     * finds it true flips it to false before posting.
     */
    @Volatile
    private var waiting_for_gps = false

    /**
     * Set when a stop step or a bounded wait swallowed an InterruptedException. stopRecording
     * re-interrupts the calling thread afterwards and clears the flag, so the interrupt is not
     * lost.
     */
    @Volatile
    private var stopInterrupted = false

    // The SMD message that is kept up to date
    private var smd: SMDMessage = SMDMessage.makeEmpty()

    // As we delay starting our recording if there is no GPS info, we save our gps close callback
    @Volatile
    private var recording_gps_delayed_start_closeable: AutoCloseable? = null

    // The GLES rendering stack
    private var glesThread: GLESThread? = null
    /**
     * Splits the stitcher's live encode surface into several cropped outputs.
     * setupPreviewGLESStack creates it, and setupMMSPreviewStack needs it when the GLES stack is
     * in use.
     */
    private var mainSurfaceTee: SurfaceCropper? = null

    // The MMS rendering stack
    private val previewPtzUpdater = PTZBlitAttributesUpdater(1.0f, 0.0f, 0.0f)
    /**
     * RGBA reader whose images are forwarded to the MMS worker as previews. It holds up to 2
     * images.
     */
    private var previewGrabber: ImageReader? = null
    private var previewBitmap: Bitmap? = null
    /**
     * Output registered on mainSurfaceTee for the MMS preview. disposeMMSPreviewStack runs its
     * whole cleanup only when this is set.
     */
    private var previewCropperOutput: SurfaceCropper.SurfaceCropperOutput? = null

    // Current Recording State
    var beforeEncodedFrameId = 0L

    // reference to the main activity / UI
    private lateinit var activity: AppCompatActivity

    // The current camers preview
    private var pilot_cam_preview = LabpanoCameraPreview.PREVIEW_4048_2530_7
    /**
     * Stays -1 until startRecordingInternal computes it from the framerate config. Each frame's
     * metadata copies the current value.
     */
    private var pilot_memomotion_ratio = -1

    // Writing frames with their timestamps
    @Volatile
    var orig_frames_log_file: FileWriter? = null
    /**
     * Whether the camera frames log already has its header. startRecordingInternal resets it for
     * every new file, so each file gets exactly one header line before its first frame line.
     */
    @Volatile
    var orig_frame_log_file_header_written = false
    /**
     * Writers lock this object before using orig_frames_log_file. doStopRecording replaces it with
     * a fresh object after taking the writer away, so later frame callbacks lock an object nobody
     * else holds and find a null writer.
     */
    @Volatile
    var orig_frames_log_file_lock: Any = Any()

    /**
     * The recording's StitchedRecordingListener writes one FrameMetadata line per encoded frame,
     * through a reference it captured when the recorder was created.
     */
    @Volatile
    var encoded_frames_log_file: FileWriter? = null

    // Running the check for file size inside a handler so we can stop it eventually
    private var guardHandler: Handler? = null
    /**
     * Created lazily by guardHandler(). It runs the file size and storage checks and the local
     * stop after a storage loss, and onDestroy quits it under guardLock.
     */
    private var guardThread: HandlerThread? = null
    private var fileSizeThread: Thread? = null

    // The frame bookkeeping file of the recording
    private var frameBookkeepingFile: FileWriter? = null

    // Current MMS state
    private var mms_worker: SmartPanoVideoWorker? = null
    /**
     * Hub connection built around mms_worker by setupMMS. destroyMMS unregisters and disconnects
     * it.
     */
    private var mms_hub: IHub? = null

    // Is a recording session open (from the start request until the stop has finished)?
    @Volatile
    private var sessionOpen = false

    // incoming frame: detects if the lenses are out of sync
    private val frameSyncGuard = FrameSyncGuard()
    /**
     * Single daemon thread running frameSyncGuard.tick every second, or null before start and
     * after stop.
     */
    private var frameSyncTicker: ScheduledExecutorService? = null
    /**
     * Makes reportAutomaticRestart report at most once per service instance, even though setupMMS
     * runs again on every pano create.
     */
    @Volatile
    private var restartReported = false
    private val TELEMETRY_MAX_INTERVAL_MILLIS: Long = 60_000L // default interval of the storage watch
    private val GUARD_INTERVAL_MILLIS: Long = 10_000L // Guard recording every 10 seconds

    // The manifest of the current recording
    @Volatile
    private var recordingManifest: RecordingManifest = RecordingManifest()

    // Periodic flush of the recording logs
    private val flushLock = Any()
    /**
     * Looper thread of the periodic flush. stopFlushTickLocked quits it safely, so a queued flush
     * is dropped but a running one finishes.
     */
    private var flushThread: HandlerThread? = null
    private var flushRunnable: Runnable? = null
    /**
     * The flag shared with the flusher's error callback. Setting it on stop silences failures of a
     * flush that is still running.
     */
    private var flushStopped: AtomicBoolean? = null
    private val FLUSH_INTERVAL_MILLIS: Long = 1000L // flush every second


/************ Service Related **************/
    private val binder = RecorderBinder()
    /**
     * Gives bound clients a direct reference to this service. Calls happen in-process on the
     * caller's thread, not through IPC.
     */
    inner class RecorderBinder : Binder() {
        fun getService() : RecorderService {
            return this@RecorderService
        }
    }
    /**
     * Registers the GPS broadcast receiver and its observers before anything else uses
     * smd_line_receiver, then starts the optional mirror and stream. A failure in either of the
     * last two is only logged, and the matching field may stay null.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.debug(logtag, "RecorderService::onCreate" )

        // broadcast of GPS info
        Logger.debug(logtag, "Creating SMD SF broadcast listener")
        smd_line_receiver = BroadcastMetadataReceiver(applicationContext)
        Logger.debug(logtag, "Registering SMD SF broadcast listener")
        // Only intents with this action reach the receiver; its observable then notifies the
        // observers registered below.
        registerReceiver(smd_line_receiver, IntentFilter("smdgpsbroadcast"))
        // Keeps the latest set together with its update timestamps. getGPSBroadcastAgeMillis and
        // hadGPSForTheLastMillis read those timestamps.
        smd_line_receiver!!.observable.registerObserver(last_broadcast_data)
        smd_line_receiver!!.observable.registerObserver(object :
            IObserver<BroadcastMetadataReceiver.BroadcastMetadataSet> {
            override fun notify(value: BroadcastMetadataReceiver.BroadcastMetadataSet) {
                val src = smd_line_receiver!!
                // Picks the aggregation of the configured preferred source. config must
                // already return a config when the first broadcast arrives, or the !! throws
                // inside the notification.
                val agg =
                    src.getAggregationSet(arrayOf(config!!.getPreferredGPSSource()))
                last_broadcast_agg_set = agg
                val nf = agg.getNotFusedPacket()
                val sf = agg.getSensorFusedPacket()
                // A missing packet keeps the previous one instead of clearing it. A source that
                // only sends fused data therefore leaves the last non-fused packet in place.
                if (nf != null) {
                    last_nf_message = nf
                }
                if (sf != null) {
                    last_sf_message = sf
                }
            }

            override fun notifyDone() {
                TODO("Not yet implemented")
            }
        })

        // Copy-to-hub. Optional: the video app keeps running without it.
        try {
            val appVersion =
                packageManager.getPackageInfo(packageName, 0).versionName
            // The mirror keeps its state in a JSON file under the app's files dir. The lambda lets
            // its worker thread drop to background priority.
            recordingMirror = RecordingMirror(
                File(filesDir, "recording-mirror.json"),
                appVersion,
                Build.MODEL,
                // background thread priority
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                }
            )
            // The config is applied before start, so the mirror starts with the current enable
            // flag, endpoint and port.
            applyMirrorConfig()
            recordingMirror!!.start()
        } catch (e: Exception) {
            Logger.error(logtag, "Copy to hub not available: ${e.message}")
        }

        // Live 8K stream. Optional, like the copy-to-hub.
        try {
            val appVersion =
                packageManager.getPackageInfo(packageName, 0).versionName
            // The stream gets the app version and device model like the mirror, and null for the
            // priority hook.
            recordingStream = RecordingStream(
                appVersion,
                Build.MODEL,
                null
            )
            // applyMirrorConfig configures both components; here it matters for the stream created
            // just above.
            applyMirrorConfig()
            recordingStream!!.start()
        } catch (e: Exception) {
            Logger.error(logtag, "8K stream to the hub not available: ${e.message}")
        }
    }

    /**
     * What of the recording was streamed to the hub; -1 when there is no
     * streamed recording.
     */
    fun streamedRecordingBytes(): Long = currentStreamRec?.producedBytes() ?: -1L

    /**
     * Finishes the streamed recording, if there is one.
     */
    private fun finishStreamRec() {
        // Clearing the field before finishing means that, whichever of stop, a new start or
        // onDestroy comes first, a streamed recording is finished only once.
        val rec = currentStreamRec
        currentStreamRec = null
        if (rec != null) recordingStream?.finishRecording(rec)
    }

    /**
     * App update started by the hub. When an update is already running, a
     * Warning goes back to the hub.
     */
    fun startAppUpdate(params: Map<String, Any?>) {
        // The updater is created on the first call and reused, so a second request reaches the
        // same updater, whose start returns false while busy. The first lambda reports whether a
        // recording, an open session or a GPS wait is active. The second reads a downloaded APK's
        // package name, the third installs it and the fourth relays progress.
        val updater = appUpdater ?: AppUpdater(
            File(cacheDir, "app-update"),
            packageName,
            {
                // True while any part of a recording session exists, including the GPS wait before
                // the recorder starts.
                Globals.recording || sessionOpen || isInGpsWait
            },
            { apk ->
                packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName
            },
            { apk ->
                // Watchdog off while the app gets replaced
                AppWatchdog.stop(applicationContext)
                // The finally block restarts the watchdog even when the install throws.
                try {
                    RootInstaller().install(apk)
                } finally {
                    AppWatchdog.start(applicationContext)
                }
            },
            { warning, text ->
                if (warning) Logger.warning(logtag, text) else Logger.info(logtag, text)
                // Warnings go to the hub with status Warning, all other texts with
                // FullyFunctional.
                mms_worker?.scheduleHubMessage(
                    if (warning) SystemStatus.Warning else SystemStatus.FullyFunctional,
                    15_000,
                    text
                )
            }
        )
        this.appUpdater = updater
        // A missing config or endpoint becomes an empty string, and the params are copied into a
        // new HashMap before being handed over.
        if (!updater.start(config?.getMMSEndpoint().orEmpty(), HashMap(params))) {
            mms_worker?.scheduleHubMessage(
                SystemStatus.Warning, 10_000, "An app update is already running"
            )
        }
    }

    /**
     * Pushes the current config into the mirror and the stream; without a config it returns
     * silently. It also runs from every telemetry pass, so config changes reach both components
     * without a restart.
     */
    private fun applyMirrorConfig() {
        val cfg = config ?: return
        // both go to the MMS hub
        recordingMirror?.configure(
            cfg.getEnableRecordingMirror(),
            cfg.getMMSEndpoint(),
            cfg.getRecordingMirrorPort()
        )
        // The stream also takes a buffer size in MB from the config.
        recordingStream?.configure(
            cfg.getEnableRecordingStream(),
            cfg.getMMSEndpoint(),
            cfg.getRecordingStreamPort(),
            cfg.getRecordingStreamBufferMb()
        )
    }

    /**
     * Binding makes the service a foreground service with its notification before the binder is
     * returned.
     */
    override fun onBind(intent: Intent): IBinder {
        createNotification()
        return binder
    }

    /**
     * Tears down the hub link, the foreground notification and the stitcher. Returning super's
     * value means no onRebind is requested.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(logtag, "RecorderService unbound, exiting..")
        destroyMMS()
        cancelNotification()
        mPilotSDK?.destroy()
        return super.onUnbind(intent)
    }

    /**
     * A camera pipeline that was never set up throws here, so the exception is logged and
     * swallowed.
     */
    fun onPause() {
        try {
            mPilotSDK?.onPause()
        } catch (e: RuntimeException) {
            Log.w(logtag, "PilotSDK.onPause failed (camera pipeline not set up?): $e")
        }
    }

    /// The activity whose resume was deferred until the session ends.
    private val pendingResume = AtomicReference<WeakReference<AppCompatActivity>?>(null)

    /**
     * Run the resume deferred by [onResume], on the main thread.
     */
    private fun runPendingResume() {
        // getAndSet(null) makes a deferred resume run at most once, even though stopRecording,
        // startRecording and startRecordingInternal all call this.
        val pending = pendingResume.getAndSet(null) ?: return
        Handler(Looper.getMainLooper()).post {
            // A weak reference lets a destroyed activity be collected; in that case nothing is
            // resumed.
            pending.get()?.let { onResume(it) }
        }
    }

    /**
     * There are three cases. With no recording and no open session, or only a GPS wait, the live
     * view is re-initialised. With a session still stopping, the resume is parked. With a
     * recording running, the live view stays off and the recording indicators are shown. Example:
     * during a stop, Globals.recording is false and sessionOpen is true, so the activity is parked
     * in pendingResume.
     */
    fun onResume(activity: AppCompatActivity) {
        // A GPS wait counts as resumable because no recorder owns the camera surfaces yet.
        if (!Globals.recording && (!sessionOpen || isInGpsWait)) {
            if (!activity.isFinishing) {
                Logger.debug(logtag, "Resuming live view on display")
                val vg = activity.findViewById<View>(R.id.vg_preview) as ViewGroup
                // reInit hands the preview container to the stitcher again.
                mPilotSDK?.reInit(vg)
            } else {
                Logger.debug(logtag, "Not resuming preview, app is currently finishing")
            }
        } else if (!Globals.recording) {
            // The recording is stopping but the session is still open: the live
            // view follows when the session ends (see runPendingResume).
            pendingResume.set(WeakReference(activity))
            Logger.debug(
                logtag,
                "Resume while a recording is stopping; the live view follows when it is done"
            )
            // sessionOpen is checked again after parking, so a stop that finished between the
            // first check and the set still leaves no resume parked.
            if (!sessionOpen) {
                // The session ended meanwhile: resume now.
                runPendingResume()
            }
        } else {
            // If recording following onPause (user clicks app to bring foreground),
            // we need to remind user that recording is still ongoing
            Globals.sysStatus.startRecordIndicator()
            Globals.sysStatus.showRecordingSplashScreen()
            Logger.debug(logtag, "Skipping resume of live view to preserve recoding")
        }
    }



/************ Lifecycle Methods **************/
    override fun onDestroy() {
        // Stops the threads and outgoing transfers before destroying the stitcher. The ticker goes
        // first, so it can no longer trigger a camera reopen during the teardown.
        stopFrameSyncTicker()
        recordingMirror?.close()
        recordingMirror = null
        finishStreamRec()
        recordingStream?.close()
        recordingStream = null
        stopFileSizeCheck()
        stopFlushTick()
        // The guard thread is quit under guardLock, so guardHandler() cannot hand out the handler
        // of a thread that is quitting.
        synchronized(guardLock) {
            guardThread?.quitSafely()
            guardThread = null
            guardHandler = null
        }
        mPilotSDK?.destroy()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system does not restart the service after killing it; the service lives only through
        // binding.
        return START_NOT_STICKY
    }



/************ MMS Preview Methods **************/
    /**
     * Disposes the resources of the MMS preview if the current stack
     * needs to be recreated
     */
    private fun disposeMMSPreviewStack() {
        // The output is removed from the tee before it is destroyed and before the reader whose
        // surface it renders into is closed.
        if (previewCropperOutput != null) {
            Logger.debug(logtag, "Disposing MMS preview stack")

            // Cleanup the current surface
            mainSurfaceTee?.removeSurface(previewCropperOutput)

            // Cleanup the thread resources
            previewCropperOutput?.destroy()

            // Clean up grabber
            previewGrabber?.close()

            // Free bitmap
            previewBitmap?.recycle()

            // self reference cleanup
            previewCropperOutput = null
            // The references are cleared so a later setup starts from scratch and this block does
            // not run twice.
            previewGrabber = null
            previewBitmap = null
        }
    }

    /**
     * Setups the MMS preview surface bits and connects them to the MMS worker. The stack
     * differs based one the use of the GLES renderer
     */
    fun setupMMSPreviewStack(use_gles_stack: Boolean) {
        // don't create duplicate image streams
        disposeMMSPreviewStack()
        // don't create preview stacks when not enabled ...
        if (!getShouldAllowMMSPreview()) {
            Logger.debug(logtag, "Not allowing previews so not setting up MMS JPEG preview")
            return
        }
        // The preview size comes from the config; the reader and the tee output use the same width
        // and height.
        val width = config!!.getPreviewWidth()
        val height = config!!.getPreviewHeight()
        // Create the image reader
        previewGrabber = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

        // Setup the reader callback
        previewGrabber!!.setOnImageAvailableListener(ImageReader.OnImageAvailableListener { reader ->
            val img: Image? = reader?.acquireLatestImage()
            // acquireLatestImage drops older buffered images, so a slow worker only sees the
            // newest frame. The image is closed right after sendPreview returns, and also when
            // there is no worker.
            if (img != null) {
                mms_worker?.sendPreview(img)
            }
            img?.close()
        }, mHandler)

        // Use the GLES stack
        if (use_gles_stack) {
            Logger.debug(logtag, "Attaching MMS previews to GLES stack")
            // With GLES, the reader gets a cropped copy of the main surface, driven by
            // previewPtzUpdater.
            previewCropperOutput = mainSurfaceTee!!.addOutput(
                previewGrabber!!.surface,
                width,
                height,
                true,
                previewPtzUpdater
            )

            // hook in the callbacks for the PTZ
            previewCropperOutput!!.setCallbacks(object : SurfaceCropper.SurfaceCropperOutputCallbacks {
                override fun onBeforeCrop() {
                    // get the ptz of the mms worker before crop to sync
                    mms_worker?.getPTZNode()?.updatePosition()
                }

                override fun onCropped() {
                }
            })
        } else {
            Logger.debug(logtag, "Attaching MMS preview directly to stitcher SDK")
            // Without GLES, the reader takes the stitcher's live encode surface directly, with no
            // cropping.
            PilotSDK.setEncodeInputSurfaceForLive(previewGrabber!!.surface)
        }
    }

    fun getMMSWorker(): SmartPanoVideoWorker? {
        return mms_worker
    }

    fun getMMSConnection(): IHub? {
        return mms_hub
    }

    /**
     * Hub first, then the worker. Each reference is cleared even if disconnecting throws, so
     * setupMMS can always build new ones.
     */
    fun destroyMMS() {
        // First disconnect the hub and kill the MMS
        if (mms_hub != null) {
            try {
                mms_hub!!.unregister(0, "Reregistering. Be right back...")
                mms_hub!!.disconnect()
            } catch (e: Exception) {
                Logger.error(
                    logtag,
                    "Got exception while disconnecting existing MMS hub connection: ${e.message}"
                )
            }
            mms_hub = null
        }

        // Now kill the worker
        if (mms_worker != null) {
            // The worker is stopped before its streams are disposed.
            mms_worker!!.stop()

            // don't make the pared streams generate unneccessary IOEs
            mms_worker!!.disposeStreams()
            mms_worker = null
        }
    }

    /**
     * Called from onPanoCreate once the surface exists, and it can run again. The old hub and
     * worker are destroyed first, and the worker is created before the hub because the hub is
     * built around it.
     */
    fun setupMMS() {
        // Destroy old connections
        destroyMMS()

        // then create anew ...
        val worker = SmartPanoVideoWorker(this, config)
        mms_worker = worker
        // The restart report is queued on the new worker before the hub connection exists.
        reportAutomaticRestart(worker)
        mms_hub = SocketIOHubFactory(config!!.getMMSEndpoint())
            .createHub(worker)
    }


    /**
     * Streams are only allowed at up to 7 FPS and without legacy graphics.
     */
    fun getShouldAllowStreams(): Boolean {
        // A null framerate counts as 7 FPS. Example: 24 FPS gives false, and 7 FPS without legacy
        // graphics gives true.
        val fps = if (config!!.getFramerate() != null)
            config!!.getFramerate()
        else
            LabpanoVideoFramerate.FrameRate7FPS
        return !config!!.getLegacyGraphicsEnabled() && fps.getActualFPS() <= 7.0
    }

    /**
     * Same framerate rule as getShouldAllowStreams, combined with the MMS preview flag instead of
     * the legacy graphics flag.
     */
    fun getShouldAllowMMSPreview(): Boolean {
        // Narrow the preview
        val fps = if (config!!.getFramerate() != null) config!!.getFramerate() else
            LabpanoVideoFramerate.FrameRate7FPS
        return config!!.getEnableMMSPreview() && fps.getActualFPS() <= 7.0
    }



/************ GLES Rendering Stack Methods **************/
    fun disposePreviewGLESStack() {
        // Prevent the pilot sdk from using the renderer even if we re-init
        Logger.debug(logtag, "Detaching potentially attached GLES thread from PilotSDK")
        // Detaching the live encode surface first keeps the stitcher from rendering into a surface
        // whose GLES thread is being disposed.
        PilotSDK.setEncodeInputSurfaceForLive(null)

        // Now release
        Logger.debug(logtag, "Disposing GLES thread")
        glesThread?.dispose()
        glesThread = null
    }

    /**
     * Returns whether a GLES stack exists afterwards. setupPanoStack passes this to
     * setupMMSPreviewStack to choose between attaching to the tee and attaching to the stitcher.
     */
    fun setupPreviewGLESStack(): Boolean {
        // don't create duplicate GLES threads!
        disposePreviewGLESStack()

        // only setup GLES stack under certain parameters
        if (!getShouldAllowMMSPreview() || config!!.getLegacyGraphicsEnabled()) {
            Logger.debug(logtag, "Not allowing previews so not setting up GLES stack")
            return false
        }

        // Setup surface tee stack
        val main_width = config!!.getVideoResolution().width
        val main_height = config!!.getVideoResolution().height
        glesThread = GLESThread()
        // The tee is sized to the video resolution, not the preview size. Its trailing lambda does
        // nothing.
        mainSurfaceTee = SurfaceCropper(glesThread, main_width, main_height) {
        }

        // Take over the pilot main surface
        PilotSDK.setEncodeInputSurfaceForLive(mainSurfaceTee!!.inputSurface)

        // used for MMS preview
        return true
    }


/************ Camera Rendering Stack Methods **************/
    fun setupPanoStack() {
        // stop everything
        Logger.debug(logtag, "Disposing MMS preview and GLES stacks")
        // The MMS preview output is disposed before the GLES stack, because that output is
        // attached to the tee the GLES thread drives.
        disposeMMSPreviewStack()
        disposePreviewGLESStack()

        // Setup new stacks
        initPreviewParameter()
        // The GLES result decides whether the MMS preview hangs off the tee or straight off the
        // stitcher.
        setupMMSPreviewStack(setupPreviewGLESStack())

    }


/************ Camera Frame Metadata Methods **************/
    fun getFrameMetaQueue(): ConcurrentLinkedQueue<FrameMetadata> {
        // Frames are queued here only while recording with recording enabled; clearRecordingState
        // empties it at each start.
        return frameMetaQueue
    }

    /**
     * Keeps the latest 64 frame metadata for lookupFrameMeta. Both methods synchronize on the
     * deque, because frames arrive on the stitcher callback thread while lookups can come from
     * other threads.
     */
    private fun rememberFrameMeta(meta: FrameMetadata) {
        synchronized(recentFrameMeta) {
            recentFrameMeta.addLast(meta)
            while (recentFrameMeta.size > recentFrameMetaMax) {
                recentFrameMeta.removeFirst()
            }
        }
    }

    /// The metadata of the camera frame whose Pilot timestamp is the closest
    /// match for this surface timestamp, within half a frame.
    fun lookupFrameMeta(surfaceTimestampUs: Long): FrameMetadata? {
        // Finds the nearest frame by a linear search, then applies the threshold. Example with a
        // frame duration of 100000 µs: the threshold is 50000 µs, so a candidate 30000 µs away is
        // returned, and a best candidate 60000 µs away gives null.
        val frameInterval = config?.getFramerate()?.frame_duration_usec
            ?: LabpanoVideoFramerate.FrameRate7FPS.frame_duration_usec
        val threshold = frameInterval / 2
        synchronized(recentFrameMeta) {
            var best: FrameMetadata? = null
            var bestDiff = Long.MAX_VALUE
            for (cand in recentFrameMeta) {
                // The Pilot timestamp is in ns and the surface timestamp in µs, so the candidate
                // is divided by 1000 before comparing.
                val candTsUs = cand.ts_orig_pilot_ns / 1000
                val diff = Math.abs(candTsUs - surfaceTimestampUs)
                if (diff < bestDiff) {
                    bestDiff = diff
                    best = cand
                }
            }
            // Only a strictly smaller difference replaces best, so on a tie the older entry wins.
            return if (bestDiff <= threshold) best else null
        }
    }


/************ Camera Setup and Status Methods **************/
    fun setupPano(_activity: MainActivity) {
        // Sets the activity that the indicator loop and the GPS indicator methods look views up
        // in.
        activity = _activity
        Logger.debug(logtag, "RecorderService::setupPano")

        // Create the pilot wrapper
        val previewContainer = _activity.findViewById<View>(R.id.vg_preview) as ViewGroup
        // The listener is the bridge from the stitcher: surface creation triggers the stack and
        // MMS setup, and every stitched frame comes through onPiPanoEncoderSurfaceUpdate.
        mPilotSDK = PilotSDK(previewContainer, object : PanoSDKListener {
            override fun onPanoCreate() {
                // Now that we have a surface, proceed with the setting up the rendering stack
                setupPanoStack()

                // setup MMS machinery when the surface is available ...
                setupMMS()

                // The activity is told only after the rendering stacks and the MMS connection are
                // set up.
                _activity.available()
            }


            override fun onPanoRelease() {
                Logger.debug(logtag, "######### onPanoRelease #########")
            }

            override fun onChangePreviewMode(mode: Int) {
                Logger.debug(logtag, "######### onChangePreviewMode #########")
                // Keeps the config in step with a preview mode changed from the stitcher side;
                // initPreviewParameter restores it after a resolution change.
                config!!.setDisplayMode(PreviewMode.fromInt(mode))
            }

            override fun onSingleTap() {
                Logger.debug(logtag, "######### onSingleTap #########")
            }

            override fun onPiPanoEncoderSurfaceUpdate(
                updateFrameEvent: PiPano.UpdateFrameEvent,
                isFrameSync: Boolean
            ) {
                // Runs once per stitched frame. It counts the frame, feeds the sync guard and
                // builds the metadata. While recording, it either queues and logs the metadata
                // (recording enabled) or emits an SMD pulse line (recording disabled).
                stats_input_fps.registerMeasurement(1L)
                // The guard gets the sync flag, the lens spread and the elapsed realtime of this
                // frame; the ticker later acts on what it collected.
                frameSyncGuard.onFrame(isFrameSync, updateFrameEvent.lens_spread_ns, SystemClock.elapsedRealtime())
                // 1 - pilot frame metadata
                val frameMeta = FrameMetadata(
                    pilot_memomotion_ratio, // the memomotion ratio
                    beforeEncodedFrameId, // the pre-recorded frame ID
                    updateFrameEvent.timestamp_ns, // ns cam
                    updateFrameEvent.timestamp_ms, // ms cam
                    isFrameSync // sync/async
                )
                // The metadata is remembered before the recording checks, so lookupFrameMeta also
                // works in live view.
                rememberFrameMeta(frameMeta)

                // 2.a - get the current broadcast data
                if (last_broadcast_data.isSet) {
                    // Attaches the latest GPS broadcast only once one has arrived.
                    frameMeta.last_broadcast_data = last_broadcast_data.value
                }

                // 2.b - get the current NMEA data
                if (config!!.getUseInternalGpsImu()) {
                    // Locks currentNMEA so the three coordinates come from the same NMEA update.
                    synchronized(Globals.currentNMEA) {
                        frameMeta.gps_internal_longitude = Globals.currentNMEA.longitude
                        frameMeta.gps_internal_latitude = Globals.currentNMEA.latitude
                        frameMeta.gps_internal_altitude = Globals.currentNMEA.altitude
                    }
                }

                // Data formatoutput
                if (Globals.recording) {
                    // With recording enabled, the metadata goes to the queue and the frames log.
                    // Otherwise an SMD line is built per frame and written to the SMD log, and
                    // sent to the hub when enabled.
                    if (config!!.getEnableRecording()) {
                        // queue it!
                        getFrameMetaQueue().add(frameMeta)

                        // log to file, also when out of sync.
                        val frame_meta_line = frameMeta.formatLine()

                        if (!isFrameSync) {
                            Logger.debug(logtag, "Got out-of-sync frame " + frameMeta)
                        }

                        // the source frame timestamps get lost as the camera frames get encoded
                        synchronized(orig_frames_log_file_lock) {
                            // The writer is read under the lock, so a concurrent stop that nulled
                            // it makes this frame skip the write.
                            val framesFile = orig_frames_log_file
                            if (framesFile != null) {
                                // The header is written before the first line of each new file.
                                // The flush after every line keeps the file current on disk, at
                                // the cost of one flush per frame.
                                if (!orig_frame_log_file_header_written) {
                                    framesFile.write("${FrameMetadata.getLineHeader()}" + "\r\n")
                                }
                                orig_frame_log_file_header_written = true
                                framesFile.write(frame_meta_line + "\r\n")
                                framesFile.flush()
                            }
                        }
                    } else {
                        // 2.c - update the SMD message
                        updateCurrSMD(
                            frameMeta,
                            beforeEncodedFrameId,
                            null,
                            frameMeta.ts_orig_pilot_ms,
                            null,
                            null
                        )
                        // write to the video sidecar
                        smdLogger.writeLine(last_smd_string!!.replace("\$SMD", "\$SMP"))

                        // send to the hub
                        if (config!!.getEnableSMDPulseSend()) {
                            // The hub gets the unaltered line; the SMD log got a copy with the
                            // \$SMD tag replaced by \$SMP.
                            mms_hub?.sendTriggerDataPulse(last_smd_string)
                        }
                    }

                    // The id only advances while recording, and clearRecordingState sets it back
                    // to 0 at each start, so ids restart with every recording.
                    beforeEncodedFrameId += 1
                }
            }

            override fun onPiPanoPreEncoderSurfaceUpdate(
                event: PiPano.UpdateFrameEvent,
                isFrameSync: Boolean
            ): Boolean {
                // we do not want to use the prehandler anymore
                return true
            }
        })
        Logger.debug(logtag, previewContainer[0].toString())

        // Starts the frame sync ticker; later calls return early while it exists.
        startFrameSyncTicker()

        // periodic GPS and storage indicators
        val indicatorHandler = Handler(Looper.getMainLooper())
        // Every second on the main thread, updates the GPS fix icon and the external storage icon.
        // The re-post sits inside the try, so once a check throws, the loop does not run again.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                try {
                    // GPS
                    checkExternalGPS()
                    // storage
                    showExternalStorageIndicator(Globals.storageType?.lowercase() == "external")
                    // Re-posts through a second handler on the same main looper, so it behaves
                    // like the first post.
                    indicatorHandler.postDelayed(this, 1000)
                } catch (e: Exception) {
                    Logger.error("checkExternalGPS", "Got exception in external GPS check handler! ${e.message}")
                }
            }
        }, 1000)
    }

    /**
     * The "official case" metadata line.
     */
    fun updateCurrSMD(
        frameMeta: FrameMetadata?,
        smdFrameNumber: Long,
        encoder_pts_us: Long?,
        systemTimeMillis: Long,
        gyroEvent: SensorEvent?,
        accelerationEvent: SensorEvent?
    ) {
        // 0 - Init
        val formatter = SimpleDateFormat("HHmmss.SSS")
        // updateCurrSMD fills the shared smd message in place: position and time from the internal
        // NMEA or the broadcast aggregation, then event times, IMU values and PTS, then a date
        // fallback from the last SF or NF packet. Fields that get no new value keep the previous
        // one, because smd is reused. The resulting string is published with its timestamps under
        // last_smd_lock.
        val agg_data = last_broadcast_agg_set
        val useInternal = config!!.getUseInternalGpsImu()

        // The internal case reads only currentNMEA under its lock; the broadcast aggregation is
        // used only when the internal GPS is off.
        if (useInternal) {
            synchronized(Globals.currentNMEA) {
                // 1.a - CASE With Internal GPS

                // store the time difference between received NMEA and PI's time
                val elapsed: Long = systemTimeMillis - Globals.gpsTimeStamp

                // HHmmss.SSS is parsed in UTC as millis of that time of day, and elapsed shifts it
                // by the time since the NMEA arrived. Example: nmea_time 120000.000 with elapsed
                // 250 gives 120000.250.
                formatter.timeZone = TimeZone.getTimeZone("UTC")

                // Without an NMEA time, neither the position nor the time is updated in the
                // internal case.
                if (Globals.currentNMEA.nmea_time != null) {
                    val t = formatter.parse(Globals.currentNMEA.nmea_time!!)    // GPS time
                    smd.setLatitude(Globals.currentNMEA.latitude.toFloat())
                    smd.setLongitude(Globals.currentNMEA.longitude.toFloat())
                    // apply that difference on the NMEA time
                    smd.setTimeString(formatter.format(Date(t.time + elapsed)))
                }
            }
        } else {
            // With no aggregation yet, all GPS fields keep their previous values.
            if (agg_data != null) {
                // 1.b - CASE broadcast GPS
                val lat = agg_data.getLatitude()
                val long = agg_data.getLongitude()
                val alt = agg_data.getAltitude()
                val satellite_count = agg_data.getSatelliteCount()
                val gpshdop = agg_data.getGPSHDOP()
                val gpsFixQuality = agg_data.getGPSFixQuality()

                val utcMillis = agg_data.getUTCMillis()
                val lastPPSSystemMillis = agg_data.getLastPPSSystemMillis()

                val sourceWorkerID = agg_data.getSourceWorkerID()
                val last_ZDA = agg_data.getZDAMessageString()

                if (lat != null) {
                    smd.setLatitude(lat)
                }
                if (long != null) {
                    smd.setLongitude(long)
                }
                if (alt != null) {
                    smd.setAltitude(alt)
                }
                if (satellite_count != null) {
                    smd.setNumSatellites(satellite_count)
                }
                if (gpsFixQuality != null) {
                    smd.setFixQuality(gpsFixQuality)
                }

                // The GPS of the mms-hub has no last pps clock
                if (sourceWorkerID == "hub") {
                    smd.setLastPPSClock(0)
                } else if (lastPPSSystemMillis != null) {
                    smd.setLastPPSClock(lastPPSSystemMillis)
                }

                if (gpshdop != null) {
                    smd.setHDOP(gpshdop)
                }

                if (utcMillis != null) {
                    smd.setDateTime(Date(utcMillis.toLong()))
                }
                // The sensor ID is cleared first, so a set without a worker ID does not keep the
                // ID of an earlier source.
                smd.setExternalSensorID("")
                if (sourceWorkerID != null) {
                    smd.setExternalSensorID(sourceWorkerID)
                }

                if (last_ZDA != null) {
                    smd.setZDAFields(last_ZDA)
                }
            }
        }

        if (frameMeta != null) {
            // Event 1 is the camera time of the frame; event 2 below is the caller's system time.
            smd.setEvent1Time(frameMeta.ts_orig_pilot_ms)
        }
        // Callers pass the frame's camera time in ms for live pulses and the system time for
        // recorded lines.
        smd.setEvent2Time(systemTimeMillis)
        smd.setEventNumber(smdFrameNumber)
        // The shutter value is read from Status on every line.
        smd.setShutter(Status.shutterspeed().toFloat())
        if (gyroEvent != null) {
            smd.setRoll(gyroEvent.values[0])
            smd.setPitch(gyroEvent.values[1])
            smd.setYaw(gyroEvent.values[2])
        }
        if (accelerationEvent != null) {
            smd.setAccelerationX(accelerationEvent.values[0].toDouble())
            smd.setAccelerationY(accelerationEvent.values[1].toDouble())
            smd.setAccelerationZ(accelerationEvent.values[2].toDouble())
        }
        // The PTS is set from the encoder first and then overridden by the Pilot timestamp when
        // frame metadata is present. Example: encoder_pts_us 1000 gives 1000000 ns, unless
        // frameMeta exists.
        if (encoder_pts_us != null) {
            smd.setFramePTS(encoder_pts_us * 1000)
        }

        if (frameMeta != null) {
            smd.setFramePTS(frameMeta.ts_orig_pilot_ns)
        }

        // #################################
        // Fallback for the date time from the last SF / NF message
        // #################################
        val lastNFMsg = last_nf_message
        val lastSFMsg = last_sf_message
        // The date fallback applies only in the broadcast case, when the message has no positive
        // year. The SF date is tried first, and the NF date only if the year is still not positive
        // afterwards.
        if (! config!!.getUseInternalGpsImu() &&
            (! smd.hasYear() || smd.getYear() <= 0)) {
            if ((lastSFMsg != null) &&
                (lastSFMsg.getYear() > 0)) {
                smd.setDateTime(lastSFMsg.getUnixDateTime())
            }
            if ((lastNFMsg != null) &&
                (! (smd.getYear() > 0)) &&
                (lastNFMsg.getYear() > 0)) {
                smd.setDateTime(lastNFMsg.getUnixDateTime())
            }
        }
        // Same precedence in ms: encoder PTS / 1000 first, then Pilot ns / 1000000. Example:
        // 2500000 ns gives 2 ms by integer division.
        if (encoder_pts_us != null) {
            smd.setFramePTSMs(encoder_pts_us / 1000)
        }
        if (frameMeta != null) {
            smd.setFramePTSMs (frameMeta.ts_orig_pilot_ns / 1000000)
        }


        val nowNanos = SystemClock.elapsedRealtimeNanos()
        // Every line carries the monotonic elapsed realtime in ns at the moment it was built.
        smd.setHardwareClock(nowNanos)

        val local_smd_string = smd.toString()

        // The string and its timestamps are replaced together, so readers under this lock always
        // see a matching pair.
        synchronized(last_smd_lock) {
            last_smd_timestamps = Clock.getTimestamps()
            last_smd_string = local_smd_string
        }

        // The CPU temperature is set after the string is built, so it first shows up in the next
        // line.
        smd.setCPUTemperatureCelsius(Globals.CPUTemp)
    }

    /**
     * The "official case" metadata line that is written to a recording (for synchronization
     * with the stitched file)
     */
    fun writeRecordingMetaData(
        frameMeta: FrameMetadata?,
        smdFrameNumber: Long,
        encoder_pts_us: Long,
        systemTimeMillis: Long,
        gyroEvent: SensorEvent?,
        accelerationEvent: SensorEvent?,
        detached: AtomicBoolean? = null,
        smdGeneration: Int = -1
    ) {
        // Bail out early if this is an obsolete or shutdown call
        if ((detached != null) && (detached.get() == true)) {
            return
        }

        // The detached flag is checked before and after the update, so a recorder stopped or
        // replaced meanwhile writes nothing. smdGeneration tells the SMD logger which file
        // generation the line belongs to.
        updateCurrSMD(
            frameMeta,
            smdFrameNumber,
            encoder_pts_us,
            systemTimeMillis,
            gyroEvent,
            accelerationEvent
        )

        // The !! holds because updateCurrSMD assigns last_smd_string on every completed call.
        val local_smd_string = last_smd_string!!
        if ((detached != null) && (detached.get() == true)) {
            return
        }

        // use the generation of the smd log the line belongs to
        smdLogger.writeLine(local_smd_string.replace("\$SMD", "\$SMP"), smdGeneration)

        // send to the hub if needed
        if (config!!.getEnableSMDPulseSend() &&
            ((detached == null) || (detached.get() == false))) {
            // The hub send repeats the detached check, because the log write above may have taken
            // time.
            mms_hub!!.sendTriggerDataPulse(local_smd_string)
        }
    }

    /**
     * Also used by startRecordingInternal to get the camera frame rate for the memomotion ratio.
     */
    fun getCameraPreview(): LabpanoCameraPreview {
        return pilot_cam_preview
    }

    // helper to update the preview parameter based on the current fps config
    fun initPreviewParameter() {
        // Picks the camera mode from the framerate: 7 FPS or less takes the 7 mode and anything
        // above takes the 24 mode, while no stitching overrides both with the small mode. The
        // camera settings and the display mode are re-applied only when the resolution change
        // reports back.
        pilot_cam_preview = if (config!!.getFramerate().getActualFPS() <= 7.0) LabpanoCameraPreview.PREVIEW_4048_2530_7 else LabpanoCameraPreview.PREVIEW_3520_2200_24
        if (!config!!.getUseStitching()) {
            pilot_cam_preview = LabpanoCameraPreview.PREVIEW_400_250_24
        }
        // The callback re-applies exposure, ISO and white balance, because a resolution change can
        // reset them.
        PilotSDK.changeCameraResolution(pilot_cam_preview.triplet, object: ChangeResolutionListener() {
            override fun onChangeResolution(w: Int, h: Int) {
                Logger.debug(logtag, "change resolution to:" + w + "*" + h)
                applyCameraSettings()

                // restore the preview mode!
                PilotSDK.setPreviewMode(config!!.getDisplayMode().value, 0f, true)
            }
        })
        // Clears any preview callback registered with the stitcher after the resolution request.
        PilotSDK.removePreviewCallBack()
    }

    /// exposure, ISO and white balance from the config
    private fun applyCameraSettings() {
        // Runs after every resolution change and every successful camera reopen.
        PilotSDK.setExposureCompensation(config!!.getExposure())
        PilotSDK.setISO(config!!.getIsoValue().value)
        PilotSDK.setWhiteBalance(config!!.getWhiteBalance().value)
    }

    /// Checks the frame sync of the lenses every second and reopens the
    /// cameras or restarts the app when the guard asks for it.
    @Synchronized
    private fun startFrameSyncTicker() {
        // @Synchronized on the service, shared with stopFrameSyncTicker, so start and stop cannot
        // race on the field; a second start returns here.
        if (frameSyncTicker != null) return
        frameSyncTicker = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "FrameSyncGuard").apply { isDaemon = true }
        }.also {
            // Fixed delay with a 1 s initial delay. A slow action, such as the 2 s sleep in
            // restartForFrameSync, pushes the next tick back instead of overlapping it.
            it.scheduleWithFixedDelay({
                try {
                    // The guard is told whether a recording or a GPS wait is active, and its
                    // answer chooses between nothing, reopening the cameras and restarting the
                    // app.
                    when (frameSyncGuard.tick(SystemClock.elapsedRealtime(), Globals.recording || isInGpsWait)) {
                        FrameSyncGuard.Action.REOPEN_CAMERAS -> reopenCameras()
                        FrameSyncGuard.Action.RESTART_APP -> restartForFrameSync()
                        FrameSyncGuard.Action.NONE -> Unit
                    }
                } catch (e: Throwable) {
                    // Throwable is caught because an exception escaping a scheduled task would
                    // suppress all later runs.
                    Logger.error(logtag, "Frame sync check failed: ${e.message}")
                }
            }, 1, 1, java.util.concurrent.TimeUnit.SECONDS)
        }
    }

    @Synchronized
    private fun stopFrameSyncTicker() {
        // shutdownNow interrupts a running tick; during the sleep in restartForFrameSync that
        // cancels the restart.
        frameSyncTicker?.shutdownNow()
        frameSyncTicker = null
    }

    /// runs on the frame sync ticker thread
    private fun reopenCameras() {
        // Logs the guard's problem text, or a generic one, together with the per-lens frame counts
        // before reopening.
        val now = SystemClock.elapsedRealtime()
        val fps = PilotSDK.getCameraFps()?.joinToString("/") ?: "?"
        Logger.error(logtag, "${frameSyncGuard.problem(now, Globals.recording) ?: "Camera lenses out of sync"} " +
            "(frames per lens: $fps)")
        try {
            // A local subclass is used so mReopen can be set on the listener before the request.
            // The callback takes w > 0 as success and always reports back to the guard in finally.
            class ReopenCamerasListener : ChangeResolutionListener() {
                override fun onChangeResolution(w: Int, h: Int) {
                    try {
                        if (w > 0) applyCameraSettings()
                        Logger.info(logtag, if (w > 0) "Cameras reopened (${w}x$h)" else "Reopening the cameras failed")
                    } catch (e: Exception) {
                        Logger.error(logtag, "Camera settings after the reopen failed: ${e.message}")
                    } finally {
                        frameSyncGuard.onReopenDone(SystemClock.elapsedRealtime())
                    }
                }
            }
            val listener = ReopenCamerasListener()
            // Marks this resolution request as a reopen of the current mode rather than a change
            // of mode.
            listener.mReopen = true
            PilotSDK.changeCameraResolution(pilot_cam_preview.triplet, listener)
        } catch (e: Exception) {
            Logger.error(logtag, "Could not reopen the cameras: ${e.message}")
            // The guard also hears back when the request itself throws, so it can count the
            // attempt as done.
            frameSyncGuard.onReopenDone(SystemClock.elapsedRealtime())
        }
    }

    /**
     * Sends the Critical message first, sleeps 2 s, then checks again that no recording, GPS wait
     * or session started before asking the watchdog to restart.
     */
    private fun restartForFrameSync() {
        val why = "the camera lenses stayed out of sync after " +
            "reopening the cameras ${frameSyncGuard.getMaxReopens()} times"
        mms_worker?.scheduleHubMessage(
            SystemStatus.Critical, 10_000, "Video app restarts: $why"
        )
        // the message gets a moment of head start
        try { Thread.sleep(2_000) } catch (e: InterruptedException) {
            // An interrupt, for example from stopFrameSyncTicker, cancels the restart and tells
            // the guard.
            frameSyncGuard.restartCancelled(); return
        }
        // a recording may have started during this time - don't kill it
        if (Globals.recording || isInGpsWait || sessionOpen) {
            // The restart is called off so a recording that started during the sleep is not
            // killed.
            Logger.info(logtag, "Not restarting: a recording started meanwhile")
            frameSyncGuard.restartCancelled()
            return
        }
        // restartApp returns false when the watchdog refuses. The guard is told through
        // restartNotAllowed, and the hub gets a longer Critical message.
        if (!AppWatchdog.restartApp(applicationContext, RestartLog.REASON_FRAME_SYNC, why)) {
            frameSyncGuard.restartNotAllowed()
            mms_worker?.scheduleHubMessage(
                SystemStatus.Critical, 60_000,
                "Camera lenses stay out of sync; the app restarted 5 times in the last " +
                    "hour already and does not restart again"
            )
        }
    }

    /**
     * Reports a recent automatic restart of the app to the hub, once per app
     * start and only if the restart happened in the last 10 minutes.
     */
    private fun reportAutomaticRestart(worker: SmartPanoVideoWorker) {
        // The flag is set before the log is read, so a failing read is not retried on a later
        // setupMMS.
        if (restartReported) return
        restartReported = true
        // Example: a restart logged 5 minutes ago is inside the 600000 ms window and is reported;
        // one logged 11 minutes ago gives null and no message.
        val recent = RestartLog.of(filesDir)
            .recent(System.currentTimeMillis(), 600_000L) ?: return
        // The time is formatted in UTC with the root locale, so the hub text does not depend on
        // device settings.
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(recent.wallMs))
        // The reason "frame-sync" is the one restartForFrameSync passes to the watchdog; any other
        // reason is reported as an unexpected stop.
        val message = if (recent.reason == RestartLog.REASON_FRAME_SYNC) {
            "The video app restarted itself at $time UTC because the camera lenses stayed out of sync"
        } else {
            "The video app had stopped unexpectedly; the watchdog started it again at $time UTC"
        }
        Logger.warning(logtag, message)
        worker.scheduleHubMessage(SystemStatus.Warning, 300_000L, message)
    }




/************ Recording Methods **************/
    private fun createAppVersionInfo(): ApplicationVersion {
        // Reads the version name of this package for the manifest.
        val packageName: String = applicationContext.packageName
        val packageInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)

        val appVersion = ApplicationVersion()
        appVersion.setVersion(packageInfo.versionName)
        appVersion.setApplication(packageName)

        return appVersion
    }

    /**
     * Gathers the GPS and timing state at the start of a recording.
     */
    private fun createRecordingStartInfo(currentGps: gpsInfo, mmsStartTime: Long): RecordingStartInfo {
        // Timestamps are stored as strings in the manifest, and the update ages in seconds.
        // Example: a GPS nanotime 2500000000 ns before now gives 2.5. Missing NF or SF packets are
        // stored as 0.
        val startInfo = RecordingStartInfo()

        val systemNanotimeNow: Long = SystemClock.elapsedRealtimeNanos()

        startInfo.setGpsLatitude(currentGps.getLat().toString())
        startInfo.setGpsLongitude(currentGps.getLong().toString())
        // The NMEA timestamp is divided by 1000 before storing.
        startInfo.setNmeaTime(((Globals.currentNMEA.timestamp) / 1000).toString())
        startInfo.setGpsTime(currentGps.getTime().toString())
        // mmsStartTime arrives in ms and is stored divided by 1000.
        startInfo.setMMSStartTime((mmsStartTime / 1000).toString())
        startInfo.setLastGpsNanotime(currentGps.getNanoTime().toString())
        startInfo.setLastExternalGpsNanotime(Globals.lastExternalGPSNanoTime.toString())
        startInfo.setLastGpsUpdateSeconds((systemNanotimeNow - currentGps.getNanoTime()) / 1000000000.0)
        startInfo.setLastExternalGpsUpdateSeconds((systemNanotimeNow -  Globals.lastExternalGPSNanoTime) / 1000000000.0)

        val lastNF = last_nf_message
        val lastSF = last_sf_message

        startInfo.setNfGpsMostRecentNanos(
            (lastNF?.getUnixNanos() ?: 0L).toString())
        startInfo.setSfMostRecentNanos(
            (lastSF?.getUnixNanos() ?: 0L).toString())

        startInfo.setSystemNanotimeNow(systemNanotimeNow.toString())

        return startInfo
    }

    /**
     * Stitched recording: the rendered surface goes into an on-camera recorder;
     * with the 8K stream enabled the muxed data also goes to the hub.
     */
    private fun startStitchedRecording(rec: Recording, label: String, path: String) {
        // Copied to a local so the null check and the later beginRecording use the same object.
        val recordingStream = this.recordingStream
        // The stream is used only when it exists and is enabled in the config; that same condition
        // makes videoOnCamera return false when stitching.
        val streamed = recordingStream != null &&
            config!!.getEnableRecordingStream()
        if (streamed) {
            // Reapplies the config so the stream's endpoint and buffer are current before a
            // recording begins.
            applyMirrorConfig()
        }
        // Streaming forces MPEG-TS with KLV whatever output format is configured.
        actualRecorderOptions = Recorder.RecorderOptions.createDefault(
            label, path,
            // the stream uses the KLV container
            if (streamed) VideoFormat.MPEGTSKLV else config!!.getOutputVideoFormat(),
            config!!.getFramerate().getActualFPS(),
                config!!.getVideoResolution().width
        )
        // Any earlier streamed recording is finished before a new one begins.
        finishStreamRec()
        if (streamed) {
            val hub = rec.getHubParameters()
            val streamRec = recordingStream!!.beginRecording(
                hub.getLabel(), hub.getTimestamp(), path
            )
            // The recorder's muxed output is also handed to the stream recording through the muxer
            // callback interface.
            actualRecorderOptions?.muxedDataSink = streamRec
            currentStreamRec = streamRec
            Logger.info(
                logtag,
                "8K recording ${hub.getLabel()} goes to the hub (" +
                    "${recordingStream.target() ?: "no hub address: kept on the camera"})"
            )
        }
        actualRecorderOptions?.metadataRate = config!!.getVideoDataInjectionRate()
        actualRecorderOptions?.gpmf_strip_subseconds = config!!.getGPMFStripSubseconds()
        actualRecorderOptions?.keyframe_only = config!!.getVideoKeyFrameOnlyMode()
        actualRecorderOptions?.videoCodec = config!!.getVideoCodec()
        // The old cookie is set to true before the new one is installed; each callback captures
        // only its own cookie.
        actualRecorderToken?.set(true) // disable the callbacks of the previous recorder
        val myCookie = AtomicBoolean(false)
        actualRecorderToken = myCookie

        // The writers and the SMD generation are captured now, so this recorder's callbacks keep
        // writing to its own files even after the fields are reset for the next recording.
        val capturedBkm = frameBookkeepingFile
        val capturedEnc = encoded_frames_log_file
        val capturedGen = smdLogger.generation
        actualRecorderOptions?.listener = StitchedRecordingListener(myCookie, capturedEnc, this, capturedGen, capturedBkm)

        // Each encoded frame's lines (the encoded frames log, the bookkeeping CSV, the SMD line) are
        // written by the StitchedRecordingListener above.
        actualRecorder = Recorder(
            applicationContext,
            actualRecorderOptions
        ) { _, _ -> }

        // setup must come before the path and the metadata encoder are read, and start before the
        // recorder's input surface is handed to the stitcher.
        actualRecorder!!.setup()
        actualRecordingPath = actualRecorder!!.getRecordingPath()
        val enc = actualRecorder!!.getMetadataEncoder()
        if (enc != null) {
            // Only encoders whose feed check returns false get the GPS broadcasts through the
            // updater.
            if (!enc.feedLabpanoData()) {
                registerSmdBroadcastListener(enc)
            }
        }


        actualRecorder!!.start()

        // enable recording path (in GLES stack that is ...)
        PilotSDK.setEncodeInputSurfaceForVideo(actualRecorder!!.getInputSurface())

        // report
        Globals.recording = true
        // The guard starts once per session; while it runs, checkingFileSize keeps this from
        // starting a second one.
        if (!checkingFileSize) {
            startFileSizeCheck()
        }
        // Starts a new low-battery thread for each stitched start; the thread ends once
        // Globals.recording goes false.
        handleLowBattery()
        Globals.sysStatus.startRecordIndicator()
        Logger.debug(logtag, "Recording started")

    }

    /**
     * Unstitched recording using the older (Pilot's) stack
     */
    private fun startUnstitchedRecording(path: String) {
        // The unstitched path records straight through the stitcher's surface view with H.264;
        // errors are only logged.
        mPilotSDK?.cameraSurfaceView?.startRecord(path, {
            Log.e(logtag, "Got unstitched recording error: $it")
        }, WellknownCodec.H264.android_codec_value, 2)
    }

    /**
     * Gathers the GPS state at the end of a recording.
     */
    private fun createStopJson(): RecordingEndInfo {
        // Mirrors createRecordingStartInfo for the end of the recording, with the ages in seconds.
        val values = Globals.latestGps.getValues()
        val endInfo = RecordingEndInfo()
        endInfo.setGpsLatitude(values.getLat().toString())
        endInfo.setGpsLongitude(values.getLong().toString())
        endInfo.setGpsTime(values.getTime().toString())
        endInfo.setLastGpsNanotime(values.getNanoTime().toString())
        endInfo.setLastExternalGpsNanotime(Globals.lastExternalGPSNanoTime.toString())
        val systemNanotimeNow = SystemClock.elapsedRealtimeNanos()
        endInfo.setLastGpsUpdateSeconds((systemNanotimeNow - values.getNanoTime()) / 1000000000.0)
        endInfo.setLastExternalGpsUpdateSeconds((systemNanotimeNow - Globals.lastExternalGPSNanoTime) / 1000000000.0)
        endInfo.setSystemNanotimeNow(systemNanotimeNow.toString())
        return endInfo
    }

    private fun resetManifest() {
        // A fresh manifest per start, and again after every stop.
        recordingManifest = RecordingManifest()
    }

    fun videoOnCamera(): Boolean {
        // With no config, the video is assumed to stay on the camera. The result is false only
        // when the stream exists, is enabled and stitching is on, which is the case where
        // startStitchedRecording streams.
        val cfg = config ?: return true
        // With the stitched recording streamed to the hub, the video is not kept on the camera
        return !(
            this.recordingStream != null &&
                cfg.getEnableRecordingStream() &&
                cfg.getUseStitching()
            )
    }

    /**
     * Why recording must not start on [rec]'s root, or null when it may.
     */
    private fun rootRefusal(rec: Recording): String? {
        // Also updates Globals.diskRemain. A root whose statFs fails gives the availability
        // refusal; otherwise the space check with the threshold 5.0 decides.
        val root = rec.getRecordingsRootPath()
        val stat = StorageProbe.statFs(root!!)
            ?: return "Stopped recording: storage $root is not available!"
        Globals.diskRemain = Status.getAvailableMemorySize(stat)
        return if (StorageRoot.tooLittleSpace(
                Globals.diskRemain, 5.0, videoOnCamera()
            )
        ) "Stopped recording due to lack of storage!" else null
    }

    /// User presses the REC key. This creates a corresponding output directory structure and
    /// starts video recording, frame metadata writing and all other needed background work
    fun startRecording(rec: Recording) {
        // A second start while recording is ignored.
        if (Globals.recording) return

        // from here on a session is open
        sessionOpen = true
        // sessionOpen and the folder are set before any wait or refusal, so onResume defers its
        // resume and doStopRecording finds an open session.
        sessionFolder = rec.getRecordingFolderPath()

        // reset the manifest object each time
        resetManifest()

        // Resets the frame id, the frame queue and the file size timestamp before anything is
        // written.
        clearRecordingState()

        // the SMD log goes into the recording folder
        val recordingFolderPath = rec.getRecordingFolderPath()
        val basename = rec.getEffectiveRecordingLabel()
        // The SMD log is opened even for a GPS wait or a refused start; in the GPS wait case
        // doStopRecording only detaches and closes these logs.
        synchronized(this) {
            smdLogger.openNewFile(recordingFolderPath.toString() + "/" + basename  + "_smd.txt")
            smdLogger.writeLine(SMDMessageLayout().formatHeader())
        }

        // If we don't want to record, skip all the code.
        if (config!!.getEnableRecording()) {

            // Storage is checked BEFORE the GPS wait
            val refusal = rootRefusal(rec)
            // A storage refusal tells the hub to stop and returns without starting a recorder.
            if (refusal != null) {
                Globals.control.stopRecord()
                mms_worker?.scheduleHubMessage(SystemStatus.Critical, 5000, refusal)
                return
            }

            // #################################
            // check the GPS data before starting the recording
            // #################################
            val max_gps_age = config?.getGPSMaxAgeMillis()
            // A missing config disables the age check.
            val gps_age_check_enabled = config?.getGPSAgeCheckEnabled() ?: false
            // if enabled, wait with the recording until GPS is received
            if(gps_age_check_enabled) {
                // A max age of 0 or less disables the wait even when the check is enabled.
                // Example: 5000 with the last broadcast 8000 ms old starts the wait.
                if ((max_gps_age!! > 0) && !hadGPSForTheLastMillis(max_gps_age)) {
                    val last_gps_age_info = "Did not receive GPS info from the serial logger " +
                        "application or the MMS hub in the last $max_gps_age milliseconds!"

                    val wait_for_gps_info =
                        last_gps_age_info + " Waiting for GPS before starting recording"
                    Logger.warning(logtag, wait_for_gps_info)
                    mms_worker?.scheduleHubMessage(
                        SystemStatus.Faulty,
                        5000,
                        wait_for_gps_info
                    )

                    // The wait state is set under stopLock, so a concurrent stop either runs
                    // before it exists or sees it and clears it.
                    synchronized(stopLock) {
                        gpsWaitFor = rec
                        waiting_for_gps = true
                        // register an observer which starts our recording once it
                        // received the next position
                        recording_gps_delayed_start_closeable =
                            smd_line_receiver?.observable?.registerObserverCloseable(
                                object : IObserver<BroadcastMetadataReceiver.BroadcastMetadataSet> {
                                    override fun notify(value: BroadcastMetadataReceiver.BroadcastMetadataSet) {
                                        // Returns early for broadcasts after the first, and when a
                                        // recording is already running.
                                        if (waiting_for_gps == true && !Globals.recording) {
                                            waiting_for_gps = false
                                            Logger.debug(
                                                logtag,
                                                "Delayed-starting recording since we got GPS now"
                                            )
                                            // The delayed start itself runs on the main thread.
                                            Handler(Looper.getMainLooper()).post {
                                                // Identity check: after a stop or a newer wait,
                                                // gpsWaitFor no longer holds this recording, so this
                                                // post is stale.
                                                if (gpsWaitFor !== rec) {
                                                    // the wait for this recording ended meanwhile
                                                    return@post
                                                }
                                                // the storage is checked again before the delayed start
                                                val gpsStateRefusal = rootRefusal(rec)
                                                // StopPlan decides under the lock whether the wait
                                                // is still live. The closeable is closed and cleared
                                                // so later broadcasts no longer trigger.
                                                synchronized(stopLock) {
                                                    if (StopPlan.shouldRunDelayedStart(
                                                            gpsWaitFor, rec, Globals.recording, sessionOpen
                                                        )
                                                    ) {
                                                        gpsWaitFor = null
                                                        recording_gps_delayed_start_closeable?.close()
                                                        recording_gps_delayed_start_closeable = null
                                                        // The storage check ran outside the lock; its result
                                                        // is applied only if the wait is still live.
                                                        if (gpsStateRefusal != null) {
                                                            Globals.control.stopRecord()
                                                            mms_worker?.scheduleHubMessage(
                                                                SystemStatus.Critical, 5000, gpsStateRefusal
                                                            )
                                                        } else {
                                                            mms_worker?.scheduleHubMessage(
                                                                SystemStatus.FullyFunctional,
                                                                5000,
                                                                "Began recording since we got GPS now"
                                                            )
                                                            startRecordingInternal(rec)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    override fun notifyDone() {
                                        // ignore
                                    }
                                })
                    }

                    // The recording gets started by the observer
                    return
                }
            } else {
                // With the check disabled the recording starts at once, and the hub is told the
                // wait was skipped.
                Logger.debug(logtag, "Ignored delayed start waiting for gps as it is not enabled")
                mms_worker?.scheduleHubMessage(
                    SystemStatus.Warning,
                    5000,
                    "Ignored delayed start waiting for gps as it is not enabled"
                )
            }

            // normal recording
            startRecordingInternal(rec)

        } else { // Recording is disabled
            // With recording disabled, Globals.recording still becomes true, so the frame callback
            // emits SMD pulse lines. Only the flush tick runs, without a bookkeeping file.
            Logger.warning(logtag, "Recording is disabled. Not running recording setup logic")
            // update flags and states
            Globals.recording = true
            startFlushTick(null)
            runPendingResume()
        }
    }

    /**
     * Runs one unit of stop work; a failure is recorded and the next step runs.
     */
    private fun step(name: String, block: () -> Unit): Boolean = try {
        // Returns true on success. On an exception it logs, returns false and lets the caller go
        // on with the next step.
        block()
        true
    } catch (e: Exception) {
        // Interrupts are not rethrown here; they are remembered for stopRecording.
        if (e is InterruptedException) stopInterrupted = true
        Logger.error(logtag, "Stopping recording: step '$name' failed: ${e.message}")
        false
    }

    /**
     * A timeout wins over a failure, because a timed-out Bounded carries no failure.
     */
    private fun outcomeOf(b: Bounded) = when {
        b.timedOut -> StopPlan.Outcome.TIMED_OUT
        b.failure != null -> StopPlan.Outcome.FAILED
        else -> StopPlan.Outcome.OK
    }

    /**
     * Runs one unit of stop work with a time budget on a daemon worker thread.
     * A unit that outlives its budget is abandoned to its thread; the CRITICAL
     * line goes to the local log and to the hub.
     */
    private fun runBounded(name: String, timeoutMillis: Long, block: () -> Unit): Bounded {
        // The failure is kept in an AtomicReference because it is set on the worker thread and
        // read here after the join.
        val failure = AtomicReference<Throwable?>(null)
        val worker = Thread({
            try {
                block()
            } catch (t: Throwable) {
                failure.set(t)
                Logger.error(logtag, "Stopping recording: '$name' failed: ${t.message}")
            }
        }, "RecorderStop-$name")
        // A daemon thread, so an abandoned worker does not keep the process alive.
        worker.isDaemon = true
        worker.start()

        // One deadline for the whole unit
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        // Loops because join can return early on an interrupt; remaining is recomputed from one
        // deadline. Example: with a 2000 ms budget interrupted after 500 ms, the next join waits
        // about 1500 ms.
        while (worker.isAlive) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) break
            try {
                worker.join(remaining)
            } catch (e: InterruptedException) {
                // Keep waiting out the budget, preserve the interrupt for the caller.
                stopInterrupted = true
            }
        }
        // A worker still alive past the deadline is left running and reported as timed out, with
        // no failure.
        if (worker.isAlive) {
            val message =
                "Stopping '$name' took longer than ${timeoutMillis / 1000} s; " +
                    "letting it go (files may be incomplete)"
            Logger.error(logtag, "CRITICAL: $message")
            mms_worker?.scheduleHubMessage(SystemStatus.Critical, 10_000, message)
            return Bounded(timedOut = true, failure = null)
        }
        return Bounded(timedOut = false, failure = failure.get())
    }

    /**
     * Flushes and closes the given writers on a background daemon thread, so
     * that a stuck flush or close does not block the caller.
     */
    private fun closeDetached(writers: List<Closeable?>) {
        // Null writers are skipped, and an empty list starts no thread.
        val live = writers.filterNotNull()
        if (live.isEmpty()) return
        Thread({
            for (writer in live) {
                try {
                    // Each writer is flushed if it can be, then always closed, and errors are
                    // logged per writer.
                    if (writer is Flushable) writer.flush()
                } catch (e: Exception) {
                    Logger.error(logtag, "Flushing a detached file failed: ${e.message}")
                } finally {
                    try {
                        writer.close()
                    } catch (e: Exception) {
                        Logger.error(logtag, "Closing a detached file failed: ${e.message}")
                    }
                }
            }
        }, "RecorderClose").apply { isDaemon = true }.start()
    }

    /**
     * Stops whatever this pane has going: a running recording, or a recording that
     * is only waiting for GPS. A step that fails is logged and the
     * remaining ones still run.
     */
    fun stopRecording() {
        // Thread interrupts seen during the stop are restored only after doStopRecording returns.
        try {
            doStopRecording()
        } finally {
            // the interrupt goes back to the caller
            if (stopInterrupted) {
                stopInterrupted = false
                Thread.currentThread().interrupt()
            }
            // a deferred live view follows now that the session has ended
            runPendingResume()
        }
    }

    /**
     * The recording teardown. Each unit of work below is wrapped
     * individually: one failing step must not prevent the next ones from running
     * and must leave a trace in the logs.
     */
    private fun doStopRecording() {
        synchronized(stopLock) {
            // wasGpsWait is computed before the wait fields are cleared. The closeable is then
            // closed so no delayed start can fire after this stop.
            val wasGpsWait = StopPlan.isGpsWaitStop(gpsWaitFor, Globals.recording)
            waiting_for_gps = false
            gpsWaitFor = null
            val gpsWaitCloseable = recording_gps_delayed_start_closeable
            if (gpsWaitCloseable != null) {
                step("close GPS wait") { gpsWaitCloseable.close() }
                recording_gps_delayed_start_closeable = null
            }

            // In a GPS wait only the logs opened by startRecording exist, so they are closed in
            // the background and the session ends.
            if (wasGpsWait) {
                Logger.debug(
                    logtag,
                    "We are in GPS wait mode so will not dispose of anything we did not setup"
                )
                // only the logs opened by startRecording exist
                closeDetached(
                    listOf(
                        smdLogger.detach(),
                        gpsLogger.detach()
                    )
                )
                sessionOpen = false
                return
            }

            // Without an open session there is nothing to stop, so a repeated stop returns here.
            if (!sessionOpen) {
                Logger.debug(logtag, "stopRecording: nothing to stop")
                return
            }

            // Recording is switched off and the flush tick and recorder callbacks are silenced
            // before the slow steps.
            Globals.recording = false
            stopFlushTick()
            actualRecorderToken?.set(true)
            step("record indicator") { Globals.sysStatus.stopRecordIndicator() }

            val session = openSession
            val folder = sessionFolder
            val recManifest = recordingManifest
            val recordingFolderPath = currentRecording?.getRecordingFolderPath()
            val recordingsRootPath = currentRecording?.getRecordingsRootPath()

            // the folder check has its own time budget
            val folderOk = if ((session == null || !session.lost) && recordingFolderPath != null) {
                // A lost session skips this check. isDirectory on a gone mount can block, hence
                // the 2 s bounded check, where a timeout or failure counts as not OK.
                val isDirectory = AtomicBoolean(false)
                runBounded("check folder", 2000L) { isDirectory.set(recordingFolderPath.isDirectory) }.ok &&
                    isDirectory.get()
            } else {
                true
            }
            // Storage is OK only when the session is not lost and the folder check passed.
            val storageOk = !(session != null && session.lost) && folderOk
            if (!storageOk) {
                Logger.warning(logtag, "Recording storage is gone: not saving the manifest and other files")
            }

            try {
                // 0 when the recorder or its media util gives no first PTS.
                var firstPtsMicros = 0L
                try {
                    val mediaRecorderUtil = actualRecorder?.getMediaRecorderUtil()
                    if (mediaRecorderUtil != null) {
                        firstPtsMicros = mediaRecorderUtil.getFirstPTSTimeMicros()
                    }
                } catch (e: Exception) {
                    // no first PTS known: stays 0
                }

                step("unregister SMD listener") { unregisterSmdBroadcastListener() }

                // nothing may keep writing into the recorder we are about to stop
                step("detach encoder surface") {
                    // Detaching the encode surface first means the stitcher no longer renders into
                    // the recorder being stopped.
                    PilotSDK.setEncodeInputSurfaceForVideo(null)
                }

                currentRecording = null
                val recorder = actualRecorder
                actualRecorder = null
                val recorderPath = actualRecordingPath
                var recorderOutcome = StopPlan.Outcome.NONE
                // A lost storage gets 15 s instead of 60 s for the recorder stop.
                if (recorder != null) {
                    // a lost storage gets a shorter budget
                    recorderOutcome = outcomeOf(
                        runBounded(
                            "stop recorder",
                            if (session != null && session.lost) 15_000L else 60_000L
                        ) { recorder.stop() }
                    )
                }

                step("finish 8K stream") { finishStreamRec() }

                // take over the writers of this session
                val smdWriter = smdLogger.detach()
                val gpsWriter = gpsLogger.detach()
                val frames = orig_frames_log_file
                orig_frames_log_file = null
                // A new lock object leaves the frame callback nothing to wait on after the writer
                // was taken away.
                orig_frames_log_file_lock = Any()
                val encFrames = encoded_frames_log_file
                encoded_frames_log_file = null
                val bookkeeping = frameBookkeepingFile
                frameBookkeepingFile = null
                val writers = listOf(
                    smdWriter,
                    gpsWriter,
                    bookkeeping,
                    frames,
                    encFrames
                )

                // StopPlan decides from the storage state and the recorder outcome whether to
                // finalize. If not, the writers are closed on a background thread and the manifest
                // is left untouched.
                if (StopPlan.planFinalize(storageOk, recorderOutcome)) {
                    val startPts = firstPtsMicros
                    val manifestSaved = runBounded("finalize files", 60_000L) {
                        finalizeRecordingFiles(
                            recManifest, folder, smdWriter, gpsWriter, bookkeeping, frames, encFrames, startPts
                        )
                    }
                    if (manifestSaved.timedOut) {
                        Logger.error(logtag, "Finalizing the recording files took too long; the recording may be incomplete")
                    }
                    // The container is read from the options of the recorder just stopped.
                    val isMp4 = actualRecorderOptions?.fmt_container == MuxerType.MPEG4

                    // Spatial media needs a recorder path and StopPlan's approval, given the
                    // storage state, both outcomes, the MP4 container and whether this is a
                    // shutdown stop.
                    if (recorderPath != null &&
                        StopPlan.planSpatial(
                            storageOk,
                            recorderOutcome,
                            outcomeOf(manifestSaved),
                            isMp4,
                            shutdownStop
                        )
                    ) {
                        val spatialSize = AtomicLong(-1)
                        val spatialStatus = AtomicReference<Any?>(null)
                        val spatialStarted = SystemClock.elapsedRealtime()
                        // Gets up to 10 minutes; the file size, the elapsed time and the result
                        // are logged afterwards.
                        val spatial = runBounded("spatial media", 600_000L) {
                            val mediaFile = File(recorderPath)
                            if (mediaFile.exists()) {
                                spatialSize.set(mediaFile.length())
                                spatialStatus.set(
                                    PilotSDK.getInstance()
                                        .cameraSurfaceView.piPano
                                        .spatialMediaImpl(recorderPath, false, "")
                                )
                            }
                        }
                        val outcomeText = when {
                            spatial.timedOut -> " (timed out)"
                            spatial.failure != null -> " (failed)"
                            else -> ""
                        }
                        Logger.info(logtag,
                            "Spatial media for $recorderPath: ${spatialSize.get()} bytes, " +
                                "${SystemClock.elapsedRealtime() - spatialStarted} ms, " +
                                "result ${spatialStatus.get()}" + outcomeText
                        )
                    } else if (shutdownStop) {
                        Logger.info(logtag, "System shutdown: spatial media is skipped")
                    }
                } else {
                    closeDetached(writers)
                }
                Logger.debug(logtag, "Recording stopped")
            } finally {
                // Every step below must run whatever fails above
                step("stop guard") { stopFileSizeCheck() }
                step("stop flush tick") { stopFlushTick() }
                step("reset manifest") { resetManifest() }

                // The mirror gets the recording folder, or the session folder when the recording
                // was already cleared.
                step("copy to hub") {
                    recordingMirror?.recordingStopped(recordingFolderPath ?: folder, recordingsRootPath)
                }

                // Session fields are cleared last. sessionOpen false ends the session that
                // onResume, startAppUpdate and restartForFrameSync check.
                activeSession.set(null)
                openSession = null
                sessionFolder = null
                actualRecorderToken = null
                Globals.recording = false
                sessionOpen = false
            }
        }
    }

    /**
     * Closes the log files of the stopped recording and finishes and saves its
     * manifest.
     */
    private fun finalizeRecordingFiles(
        recManifest: RecordingManifest,
        recordingFolderPath: File?,
        smdWriter: FileWriter?,
        gpsWriter: FileWriter?,
        bookkeeping: FileWriter?,
        frames: FileWriter?,
        encFrames: FileWriter?,
        startTime: Long,
    ) {
        // Each writer is closed in its own step, so one failing close does not skip the rest.
        smdWriter?.let { step("close SMD log") { it.close() } }
        gpsWriter?.let { step("close GPS log") { it.close() } }
        bookkeeping?.let { step("close bookkeeping file") { it.close() } }
        frames?.let { step("close camera frames log") { it.close() } }
        encFrames?.let { step("close encoded frames log") { it.close() } }

        // The manifest's directory must equal the session folder, so a manifest from another
        // recording is never updated or saved.
        val loadedFilePath = recManifest.getLoadedFilePath()
        val recDir = loadedFilePath?.let { File(it).parentFile }
        // Only finish a manifest that belongs to this session
        if ((recDir != null) && (recordingFolderPath != null) &&
            (recDir.absolutePath == recordingFolderPath.absolutePath)) {

            step("update manifest") {
                recManifest.setStop(createStopJson())
                recManifest.getStart()?.let {
                    // The start nanotime moves into the function start and is replaced with the
                    // first PTS times 1000. Example: a first PTS of 1500 µs is stored as 1500000.
                    it.setFunctionStart(it.getSystemNanotimeNow())
                    it.setSystemNanotimeNow((startTime * 1000).toString())
                }
            }

            // The manifest is saved only with recording enabled and only if its folder still
            // exists.
            if (config!!.getEnableRecording()) {
                // No folder means there is nothing to save to.
                if (!recDir.isDirectory) {
                    Logger.warning(logtag,
                        "Manifest folder $recDir is gone: manifest not saved")
                } else {
                    step("save manifest") { recManifest.save("   ", true) }
                }
            }
        } else {
            Logger.debug(logtag, "No manifest was written for this session: nothing to update or save")
        }
    }

    /**
     * The storage-loss watcher: components report storage trouble through
     * here. While a session is active, the loss check runs against the folder of
     * that session and stops it at most once. Returns the reason when it stopped.
     */
    @JvmOverloads
    fun watchStorage(
        source: String,
        statusSaysNoStorage: Boolean,
        intervalMillis: Long = TELEMETRY_MAX_INTERVAL_MILLIS
    ): String? {
        // Without an active session, reports are ignored and null is returned.
        val session = activeSession.get() ?: return null
        val currentIdentity = StorageProbe.identity(session.folder, session.root)
        // Compares the identity recorded at the start with the current one of the session folder,
        // together with the caller's own storage status.
        val check = StorageRoot.check(session.identity, currentIdentity, statusSaysNoStorage, session.root)
        // The debounce decides when reports from a source add up to a loss reason; a null reason
        // means nothing to do yet.
        val reason = session.debounce.feed(
            source, check, SystemClock.elapsedRealtime(), intervalMillis
        ) ?: return null
        // Returns the reason only when this call actually claimed the stop.
        return if (stopBecauseStorageLost(session, reason)) reason else null
    }

    private fun stopBecauseStorageLost(session: Session, reason: String): Boolean {
        // Only the first claim reacts
        if (!activeSession.compareAndSet(session, null)) return false
        // Marks the session so the stop shortens its budgets and skips the folder check and the
        // file finalizing.
        session.lost = true
        Logger.error(logtag, "Stopping recording: $reason")
        mms_worker?.scheduleHubMessage(SystemStatus.Critical, 10_000, "Stopped recording: $reason")
        // The hub is told before the local stop is scheduled.
        step("tell hub") { Globals.control.stopRecord() }
        // The local stop runs on the guard thread
        val scheduled = guardHandler().post { localStop(session.recording, false) }
        // post returns false when the guard looper has quit; the stop then runs on the calling
        // thread.
        if (!scheduled) {
            // The guard thread is gone: run the stop on this thread.
            Logger.error(logtag, "Guard thread is gone; stopping on the calling thread")
            localStop(session.recording, false)
        }
        return true
    }

    /**
     * Stops the given recording locally and tells the hub.
     */
    private fun stopLocally(expected: Recording?) {
        // Passing the recording makes the worker stop only if it is still the current one.
        localStop(expected, tellHub = true)
    }

    /**
     * App shutdown: stops whatever recording runs, without building the
     * spatial media.
     */
    fun stopFromApp() {
        // doStopRecording's spatial plan reads shutdownStop; the finally resets it even if the
        // stop throws.
        shutdownStop = true
        try {
            localStop(null, tellHub = true)
        } finally {
            shutdownStop = false
        }
    }

    private fun localStop(expected: Recording?, tellHub: Boolean) {
        // The hub is told first, in its own step, so a failure there does not prevent the local
        // stop.
        if (tellHub) step("tell hub") { Globals.control.stopRecord() }
        try {
            val worker = mms_worker
            if (worker != null) {
                // With a worker, the stop goes through it, either for that recording only or
                // unconditionally.
                if (expected != null) {
                    // only stop when that recording is still the current one
                    if (!worker.stopRecordingIfCurrent(expected)) {
                        // The recording was stopped or replaced before the request arrived, so
                        // nothing is done.
                        Logger.debug(logtag, "Local stop: that recording is already stopped or replaced")
                    }
                } else {
                    worker.stopRecording()
                }
            } else if (
                (expected == null) || (currentRecording === expected)
            ) {
                // No worker: the pane itself stops the recording.
                stopRecording()
            }
        } catch (e: Exception) {
            // If the worker fails, the service stops itself, but only when the recording is still
            // the expected one.
            Logger.error(logtag, "Local stop through the worker failed: ${e.message}")
            if (
                (expected == null) || (currentRecording === expected)
            ) {
                // only if it is still about this recording
                step("direct stop") { stopRecording() }
            }
        }
    }

    // The lazily created guard thread
    private val guardLock = Any()
    /**
     * Creates the guard thread on first use and returns the same handler afterwards. onDestroy
     * clears both fields under the same lock, so the next call builds a new thread.
     */
    private fun guardHandler(): Handler {
        synchronized(guardLock) {
            var handler = guardHandler
            if (handler == null) {
                val thread = HandlerThread("RecordingGuard").also { it.start() }
                handler = Handler(thread.looper)
                guardThread = thread
                guardHandler = handler
            }
            return handler
        }
    }

    /**
     * Update the mms preview ptz values
     */
    fun updateMMSPreviewPTZ(zoom: Float, shift_x: Float, shift_y: Float) {
        // The GLES preview output reads these values through previewPtzUpdater on its next crop.
        previewPtzUpdater.setPTZ(zoom, shift_x, shift_y)
    }

    fun getMMSPreviewPTZUpdater(): PTZBlitAttributesUpdater {
        return previewPtzUpdater
    }

    fun getSurfaceCropper(): SurfaceCropper? {
        return mainSurfaceTee
    }

    fun runCommandDelayed(command: String, delay_millis: Long) {
        // Runs the command with Runtime.exec on the main thread after the delay; the process
        // handle is not kept.
        Handler(Looper.getMainLooper()).postDelayed({
            Runtime.getRuntime().exec(command)
        }, delay_millis)
    }

/************ Foreground Service Notification Methods **************/
    private fun createNotification() {
        Logger.debug(logtag,"createNotification")
        // The notification channel id; it is used for both the channel and the builder.
        val id = "nl.zendefen.martpano.mms.Channel"

        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, "Background video service", NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, id)
            .setSmallIcon(R.drawable.zendefen_icon)
            .setColor(resources.getColor(R.color.colorPrimary))
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText("Background Video Service")
            .setOngoing(true)

        val notification = notificationBuilder.build()
        // The fixed notification id 1001 makes the service foreground while it is bound.
        startForeground(1001, notification)
    }

    private fun cancelNotification() {
        // Removes the notification along with the foreground state.
        stopForeground(true)
    }

    // Stops the recording on low battery, checked every 5 seconds while recording
    private fun handleLowBattery() {
        // Example: at batLevel 5 while not charging, the recording stops. At 5 while charging but
        // below the previous level, it also stops. At 6 or more nothing happens. Globals.recording
        // is checked only after each 5 s sleep.
        val lowbattery =
            Thread(Runnable {
                while (Globals.recording) {
                    Thread.sleep(5000)
                    if (Globals.batLevel < 6) {
                        if(!Globals.batCharge){
                            Globals.control.stopRecord()
                            val low_battery_mms_message = "Stopped recording due to low battery " + Globals.batLevel + "%"
                            mms_worker!!.scheduleHubMessage(SystemStatus.Faulty,5000, low_battery_mms_message)
                        }
                        else{
                            if(Globals.batLevel < Globals.batLevelPrevious){
                                val low_battery_mms_message = "Battery is not charging properly! Please wait for the device to charge!"
                                mms_worker!!.scheduleHubMessage(SystemStatus.Faulty,5000, low_battery_mms_message)
                                // battery level will rapidly fall - just stop recording...
                                Globals.control.stopRecord()
                            }
                        }
                    }
                }
            })
        lowbattery.start()
    }


    /**
     * The size of the file currently being recorded, or -1
     */
    private fun getCurrentFileSize(): Long {
        // Returns -1 without a recorder or a path, and also when reading the length throws.
        if (actualRecorder == null || actualRecordingPath == null) {
            return -1
        }
        // Reads the path under the service lock used by startRecordingInternal for its file setup.
        val currentPath =
            synchronized(this) {
                actualRecordingPath!!
            }
        return try {
            val file = File(currentPath)
            val bytes_length = file.length()
            // Example: 1073741824 bytes give 1.0 GiB in the debug line.
            val currentRecordedFileSizeInGigabytes = bytes_length.toDouble() / StorageRoot.BYTES_PER_GIB
            Logger.debug(
                logtag,
                "File: " + currentPath + ", Max size: " + config!!.getMaxFileSizeGigabytes() +
                        ", current size: " + currentRecordedFileSizeInGigabytes
            )
            bytes_length
        } catch (e: java.lang.Exception) {
            Log.e(logtag, "Failed to check current size of file $currentPath! ${e.message}")
            -1
        }
    }

    /**
     * Starts flushing the smd log, the gps log and the bookkeeping file on a
     * dedicated thread every FLUSH_INTERVAL_MILLIS.
     */
    private fun startFlushTick(bookkeeping: FileWriter?) {
        // A second start first stops the previous tick under the same lock, so only one flush loop
        // runs.
        synchronized(flushLock) {
            stopFlushTickLocked()   // re-entrancy protection

            // failures are logged until the tick is stopped
            val stopped = AtomicBoolean(false)
            // The same flag is kept as flushStopped; once stopped, failures of a flush that is
            // still running are not logged.
            val flusher = QuietFlusher { label, t ->
                if (!stopped.get()) Logger.warning(logtag, "Flushing '$label' failed: ${t.message}")
            }
            val thread = HandlerThread("RecordingFlush").apply { start() }
            val h = Handler(thread.looper)
            val r = object : Runnable {
                override fun run() {
                    // stop-race protection
                    synchronized(flushLock) {
                        // A stale runnable left from a stopped or replaced tick exits without
                        // flushing.
                        if (flushRunnable !== this) return
                    }

                    try {
                        flusher.flushAll(
                            listOf(
                                "smd log" to smdLogger.flusher,
                                "gps log" to gpsLogger.flusher,
                                "frame bookkeeping" to bookkeeping
                            )
                        )
                    } catch (t: Throwable) {
                        Log.e(logtag, "Flush tick failed: ${t.message}")
                    }

                    // Reschedules only if this runnable is still current after the flush, so a
                    // stop during the flush ends the loop.
                    synchronized(flushLock) {
                        // next tick only if not stopped in the meantime
                        if (flushRunnable === this) {
                            h.postDelayed(this, FLUSH_INTERVAL_MILLIS)
                        }
                    }
                }
            }
            flushThread = thread
            flushStopped = stopped
            flushRunnable = r
            // The first flush comes one interval after the start.
            h.postDelayed(r, FLUSH_INTERVAL_MILLIS)
        }
    }

    private fun stopFlushTick() {
        synchronized(flushLock) {
            stopFlushTickLocked()
        }
    }

    private fun stopFlushTickLocked() {
        // Nulling flushRunnable makes a queued run return at its identity check.
        flushStopped?.set(true)
        flushStopped = null
        flushRunnable = null
        flushThread?.quitSafely()
        flushThread = null
    }

    @Volatile
    private var checkingFileSize = false
    private var fileSizeRunnable: Runnable? = null
    @Volatile
    private var shutdownStop = false
    /**
     * Runs the guard check every 10 s on the guard thread; a second start while checking is a
     * no-op.
     */
    private fun startFileSizeCheck() {
        val intervalMillis = GUARD_INTERVAL_MILLIS
        val h = guardHandler()
        synchronized(guardLock) {
            if (checkingFileSize) return

            // A self re-posting runner; a stop or a newer runner makes it stale.
            fileSizeRunnable = object : Runnable {
                // A runner is current only while checking is on and it is still the registered
                // runner, so a stop or a newer runner makes it stale.
                private fun isCurrent(): Boolean = synchronized(guardLock) {
                    checkingFileSize && (fileSizeRunnable === this)
                }

                override fun run() {
                    // A stale run does nothing and does not reschedule.
                    if (!isCurrent()) return
                    try {
                        check()
                    } catch (e: Exception) {
                        Log.e(logtag, "Guard check failed: ${e.message}")
                    }
                    // do not queue the next one if stopped meanwhile
                    synchronized(guardLock) {
                        if (checkingFileSize && (fileSizeRunnable === this)) {
                            h.postDelayed(this, intervalMillis)
                        }
                    }
                }

                private fun check() {
                    // Watches the session only when it belongs to the current recording; otherwise
                    // only the size and free space are checked.
                    val recording = currentRecording
                    // only the session of the current recording is watched
                    var session = activeSession.get()
                    if (session == null || session.recording !== recording) {
                        session = null
                    }
                    // Without a current recording, the configured root is resolved instead.
                    val recordingsRootPath = recording?.getRecordingsRootPath()
                        ?: StorageRoot.resolve(config!!.getRecordingRootPath())

                    // Check file size
                    val currentFileSize = getCurrentFileSize().toDouble()
                    // Bytes to GiB; -1 from getCurrentFileSize gives a negative value that never
                    // exceeds the limit. Example: 4294967296 bytes give 4.0.
                    val currentSizeGb = currentFileSize / StorageRoot.BYTES_PER_GIB
                    if (currentSizeGb > config!!.getMaxFileSizeGigabytes()) {
                        // Above the limit, a stop followed by a start begins a new chunk.
                        try {
                            Logger.debug(logtag,"Restarting recording now")
                            Globals.control.stopRecord()
                            Globals.control.startRecord()
                        } catch (e: Exception) {
                            Log.e(logtag, "Error checking file size: $e")
                            mms_worker!!.scheduleHubMessage(SystemStatus.Faulty,5000, "Failed to start new recording chunk! " + e.message)
                            Globals.control.stopRecord()
                        }
                    }

                    // Storage: watchStorage checks the mount of the session's folder
                    // and stops at most once.
                    if (session != null && watchStorage(
                            "guard",
                            !StorageProbe.probeWritable(session.root),
                            GUARD_INTERVAL_MILLIS
                        ) != null
                    ) return

                    // after the mount check: a stop may have happened meanwhile
                    if (!isCurrent()) return

                    // A root whose statFs fails skips the free space check for this run.
                    val guardStat = StorageProbe.statFs(recordingsRootPath) ?: return
                    val freeGb = Status.getAvailableMemorySize(guardStat)
                    // The minimum comes from the config, and videoOnCamera tells the check whether
                    // the video is kept locally.
                    if (StorageRoot.tooLittleSpace(
                            freeGb, config!!.getDiskFreeMinimumGigabytes().toDouble(), videoOnCamera()
                        )
                    ) {
                        Log.e(logtag, "Stopping recording as the amount of free disk space is lower than the minimum configured in the config file!")
                        val stopRecordMessage =
                            "Stopped recording due to lack of free space - Available storage: " + freeGb +
                                    " Min Storage Required: " + config!!.getDiskFreeMinimumGigabytes()
                        mms_worker!!.scheduleHubMessage(SystemStatus.Faulty,5000, stopRecordMessage)
                        // Stops only that recording, so a recording started meanwhile is left
                        // alone.
                        recording?.let { stopLocally(it) }
                    }
                }
            }.also {
                // The flag is set before the first post, inside the lock that isCurrent uses.
                checkingFileSize = true
                h.postDelayed(it, intervalMillis)
            }
        }
    }

    private fun stopFileSizeCheck() {
        synchronized(guardLock) {
            // Clearing the flag under the lock turns a run already in progress stale, even one
            // past its removeCallbacks.
            checkingFileSize = false
            val runnable = fileSizeRunnable
            fileSizeRunnable = null
            runnable?.let { guardHandler?.removeCallbacks(it) }
        }
    }

    /**
     * Adds the input FPS, the lens sync problem, the GPS and camera entries, and the mirror and
     * stream telemetry. Recovery notes and stream warnings go to the hub as messages.
     */
    fun getTelemetryData(telemetry: Telemetry) {
        val fps = stats_input_fps.getWindowAverageMeasurementCountPerSecond(true)
        // The expected FPS is 7 or 24. Example: a 7 FPS config with 3.5 measured gives a
        // difference of 3.5, which triggers the warning.
        val expected_fps = if (config!!.getFramerate().getActualFPS() <= 7.0) 7.0 else 24.0
        val fps_difference = expected_fps - fps
        // A NaN or zero average leaves out the FPS entry, but the difference check below still
        // runs on it.
        if (!fps.isNaN() && fps > 0) {
            telemetry.addEntry("Input FPS", fps.toInt().toString())
        }

        // A current lens problem is appended and raises the status to Critical.
        val lensProblem = frameSyncGuard.problem(
            SystemClock.elapsedRealtime(), Globals.recording || isInGpsWait
        )
        if (lensProblem != null) {
            telemetry.appendLine(lensProblem)
            telemetry.escalateStatus(SystemStatus.Critical)
        }
        // A recovery note from the guard, when there is one, goes to the log and to the hub.
        frameSyncGuard.takeRecovered()?.let {
            Logger.info(logtag, it)
            mms_worker?.scheduleHubMessage(SystemStatus.Warning, 60_000, it)
        }
        if (Math.abs(fps_difference) >= 3.0) {
            mms_worker!!.scheduleHubMessage(SystemStatus.Warning,1000, "Current FPS and expected FPS differ more than 3! Please improve configuration and start a new recording")
        }
        val triple = pilot_cam_preview.triplet
        telemetry.addEntry("Camera source", triple.joinToString { it.toString() })
        telemetry.addEntry("GPS Broadcast age", getGPSBroadcastAgeMillis())
        telemetry.addEntry("GPS distance since last", distance_since_last)
        telemetry.addEntry("GPS Source count", (last_broadcast_agg_set?.getSourceCount() ?: 0).toString())
        // Reapplies the config on every telemetry pass, so the mirror and stream follow config
        // changes.
        applyMirrorConfig()
        recordingMirror?.takeIf { it.isEnabled() }?.telemetry()?.forEach {
            telemetry.addEntry(it[0], it[1])
        }
        recordingStream?.takeIf { it.isEnabled() }?.telemetry()?.forEach {
            telemetry.addEntry(it[0], it[1])
        }
        // A pending stream warning is sent to the hub once it is taken.
        recordingStream?.takeWarning()?.let {
            mms_worker?.scheduleHubMessage(SystemStatus.Warning, 15_000, it)
        }
    }


/************ GPS Recording Methods **************/
    fun getGPSBroadcastAgeMillis(): Long {
        // -1 before the first broadcast.
        if (last_broadcast_data.isSet) {
            return last_broadcast_data.lastUpdateStamps.getAge(TimeUnit.MILLISECOND)
        }
        return -1
    }

    /**
     * With no broadcast yet, the result is false.
     */
    fun hadGPSForTheLastMillis(millis: Long) : Boolean {
        return last_broadcast_data.isSet && (getGPSBroadcastAgeMillis() < millis)
    }

    private fun checkExternalGPS() {
        toggleGpsIndicator(hasExternalGps())
    }

    /**
     * If true use the external GPS module for all positional info and if false use the internal
     * one.
     */
    private fun hasExternalGps(): Boolean {
        // SF needs both coordinates non-zero, and so does NF, while the aggregation needs both
        // present and at least one non-zero. A positive source only counts while the broadcast is
        // fresh. Example: an aggregation with lat 0.0 and long 4.9 counts, an SF with lat 0.0 does
        // not.
        val sf = last_sf_message
        val nf = last_nf_message
        var has = (sf != null) && (sf.getLongitudeDegrees() != 0.0) && (sf.getLatitudeDegrees() != 0.0)
        if (!has && nf != null) {
            has = (nf.getLongitudeDegrees() != 0.0) && (nf.getLatitudeDegrees() != 0.0)
        }
        val last_broadcast_agg = last_broadcast_agg_set
        if (!has && last_broadcast_agg != null) {
            val lat = last_broadcast_agg.getLatitude()
            val long = last_broadcast_agg.getLongitude()
            has = (lat != null) && (long != null) &&
                ((lat != 0.0f) || (long != 0.0f))
        }

        // A max age of 0 or less turns off the freshness requirement.
        val gpsMaxAgeMillis = config?.getGPSMaxAgeMillis() ?: 0L
        return has && ((gpsMaxAgeMillis <= 0L) || hadGPSForTheLastMillis(gpsMaxAgeMillis))
    }

    /**
     * GPS from the MMS hub: published like a broadcast of the serial logger.
     */
    fun onHubSMD(line: String) {
        // parse the line, ignoring our own SMD line coming back
        val parsed = HubGpsSource.parse(line) { candidate ->
            synchronized(last_smd_lock) { candidate == last_smd_string }
        } ?: return

        // worker_id "hub" is the value updateCurrSMD checks to set the PPS clock to 0. Optional
        // fields are added only when parsed.
        val bundle = Bundle().apply {
            putString("worker_id", "hub")
            putFloat("gps_latitude", parsed.latitude)
            putFloat("gps_longitude", parsed.longitude)
            parsed.altitude?.let { putFloat("gps_altitude", it) }
            parsed.hdop?.let { putFloat("gps_hdop", it) }
            parsed.satellites?.let { putInt("gps_satellite_count", it) }
            parsed.fixQuality?.let { putInt("gps_fix_quality", it) }
            parsed.utcMillis?.let { putLong("utc_millis", it) }
        }
        // Published on the main thread, where broadcast receivers get their broadcasts by default;
        // a failure is only logged.
        Handler(Looper.getMainLooper()).post {
            try {
                smd_line_receiver?.publish(bundle)
            } catch (e: Exception) {
                Logger.error(logtag, "Could not take in the GPS from the MMS hub: $e")
            }
        }
    }

    private fun toggleGpsIndicator(hasGPSFix: Boolean) {
        // Displays a different icon based on whether there is an external GPS fix or not
        val gpsFixIndicator = activity.findViewById<View>(R.id.gps_fix)!!
        val gpsFloatIndicator = activity.findViewById<View>(R.id.gps_float)!!

        if (hasGPSFix) {
            showGpsFixIndicator(gpsFixIndicator, gpsFloatIndicator)
        } else {
            showGpsFloatIndicator(gpsFixIndicator, gpsFloatIndicator)
        }
    }

    /**
     * If Globals.storageType is "external" show the external storage icon, hide otherwise.
     */
    private fun showExternalStorageIndicator(hasExternalStorage: Boolean) {
        // Called every second from the indicator loop with the storage type compared
        // case-insensitively to "external".
        val external_storage_image: ImageView = activity.findViewById(R.id.external_storage_image)!!

        if (hasExternalStorage) {
            external_storage_image.visibility = View.VISIBLE
        } else {
            external_storage_image.visibility = View.GONE
        }
    }

    /**
     * Set GPS indicator to have a fix on external sources
     */
    private fun showGpsFixIndicator(
        gpsFixIndicator: View,
        gpsFloatIndicator: View,
    ) {
        // INVISIBLE keeps the other icon's layout space.
        gpsFixIndicator.visibility = View.VISIBLE
        gpsFloatIndicator.visibility = View.INVISIBLE
    }

    /**
     * Set GPS indicator that has no external fix
     */
    private fun showGpsFloatIndicator(
        gpsFixIndicator: View,
        gpsFloatIndicator: View,
    ) {
        // Shown whenever hasExternalGps is false, including when the GPS is stale.
        gpsFixIndicator.visibility = View.INVISIBLE
        gpsFloatIndicator.visibility = View.VISIBLE
    }


    /**
     * The minimal state cleaning as done when a recording starts
     */
    fun clearRecordingState() {
        // reset this counter
        beforeEncodedFrameId = 0

        // flush out the last frame queue states
        getFrameMetaQueue().clear()

        // reset the notion of the start time of the recording
        Globals.lastRecordingFileSizeCheck = 0
    }

    /**
     * Opens the recording files, writes the start manifest and starts the recorder.
     * On failure the recording is stopped and the hub is told.
     */
    fun startRecordingInternal(rec: Recording) {
        // Any exception in the setup below lands in the catch, which ends the recording and tells
        // the hub.
        try {
            // Make our state known to the rest of the application
            clearRecordingState()
            // Set before the session, so the guard can match the session to this recording.
            currentRecording = rec
            // The storage identity allows detecting a storage loss during the recording
            val identity = StorageProbe.identity(
                rec.getRecordingFolderPath().absolutePath, rec.getRecordingsRootPath()
            )
            // Without a storage identity, no session exists and storage loss is not detected.
            if (identity != null) {
                val session = Session(
                    identity,
                    rec.getRecordingsRootPath(),
                    rec.getRecordingFolderPath().absolutePath,
                    rec
                )
                // openSession and activeSession hold the same object; only activeSession is
                // cleared when a loss is claimed.
                openSession = session
                activeSession.set(session)
            } else {
                openSession = null
                activeSession.set(null)
                Logger.warning(logtag, "Could not identify the storage of " +
                        "${rec.getRecordingsRootPath()}; storage loss will not be detected")
            }
            val timestamp = rec.getHubParameters().getTimestamp()
            val basename = rec.getEffectiveRecordingLabel()
            val folder = rec.getRecordingFolderPath().absolutePath

            // Lock the auto white balance while recording if configured
            if (config!!.getSetAutoWhiteBalanceOnRecord()) {
                // Locks the auto white balance for the recording when configured.
                PilotSDK.setAutoWhiteBalanceLock(true)
            }

            // Reset the books
            closeDetached(listOf(orig_frames_log_file, encoded_frames_log_file, frameBookkeepingFile))
            // The previous writers are closed in the background before the new ones replace them.
            orig_frames_log_file = null
            encoded_frames_log_file = null
            frameBookkeepingFile = null

            // Original frames stamps log file
            synchronized(orig_frames_log_file_lock) {
                // Opened under the log lock, so the frame callback sees either no writer or a new
                // one with the header flag reset.
                val cameraFramesPath = folder + "/" + basename + "_camera_frames.txt"
                orig_frame_log_file_header_written = false
                // A missing flag counts as disabled.
                if (config!!.getEnableSourceFrameStampsFile() == true) {
                    orig_frames_log_file = FileWriter(cameraFramesPath)
                }
            }

            val encodedFramesPath = folder + "/" + basename + "_encoded_frames.txt"
            if (config!!.getEnableEncodedFrameStampsFile() == true) {
                encoded_frames_log_file = FileWriter(encodedFramesPath)
            }

            // the frame bookkeeping file
            synchronized(this) {
                // The bookkeeping file is always created; the recording's listener and the flush
                // tick use it.
                val bookkeeping_file_name = folder + "/" + basename + ".txt"
                frameBookkeepingFile = FileWriter(bookkeeping_file_name)
            }

            // Manifest path, GPS log and lever arm
            synchronized(this) {
                // finalizeRecordingFiles later compares this path's folder with the session
                // folder.
                recordingManifest.setLoadedFilePath(folder + "/" + basename + ".log")

                // GPS Log Files
                if (config!!.getUseInternalGpsImu()) {
                    // The GPS log is opened only when the internal GPS is in use.
                    gpsLogger.openNewFile(folder + "/" + basename + "_gps.txt")
                }
                recordingManifest.setLeverArm(config!!.createLeverArmConfig())
            }

            // Lens Param. File
            val lens_params_filename = folder + "/lens_params.txt"
            // The lens parameter file is copied once per folder, and an existing copy is kept. A
            // failed copy throws into the catch below.
            val srcLens = File("/efs/param.txt")
            val dstLens = File(lens_params_filename)
            if (!dstLens.exists()) {
                srcLens.copyTo(dstLens)
            }

            // Grab the log message collected since the last recording
            var messageToSend: String?
            synchronized(Globals.logJsonMessageLock) {
                // Takes the message and resets it under its lock, so each message goes into one
                // manifest only.
                messageToSend = Globals.logJsonMessage
                Globals.logJsonMessage = ""
            }

            // check GPS data before starting the recording
            val currentGps = Globals.latestGps.getValues()
            val start_system_time = SystemClock.elapsedRealtimeNanos()
            // The internal GPS counts when both coordinates are non-zero and the fix is at most 20
            // s old (20e9 ns).
            val hasActualGPSInfo = (currentGps.getLat() != 0.0) && (currentGps.getLong() != 0.0) &&
                ((start_system_time -
                    currentGps.getNanoTime()) <= (20 * 1000 * 1000 * 1000L))

            if (!hasActualGPSInfo && !hasExternalGps()) {
                val no_gpsinfo_mms_message = "No GPS info, but will start recording anyway"
                mms_worker!!.scheduleHubMessage(SystemStatus.Warning,5000, no_gpsinfo_mms_message)
                messageToSend = no_gpsinfo_mms_message
                Logger.debug(logtag, no_gpsinfo_mms_message)
            }

            var start_mms_time: Long = 0
            // The hub timestamp is parsed as yyMMdd_HHmmss in UTC to epoch ms; an empty one leaves
            // 0.
            if (timestamp.length > 0) {
                val fmt = SimpleDateFormat("yyMMdd_HHmmss")
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                val t = fmt.parse(timestamp)
                start_mms_time = t!!.time
            }

            // Finally, saving log json data here
            recordingManifest.setMessage(messageToSend)
            recordingManifest.setStart(
                createRecordingStartInfo(
                    currentGps,
                    start_mms_time
                )
            )
            recordingManifest.setVersion(createAppVersionInfo())

            // The start manifest is saved before the recorder starts, so it exists even if the
            // recorder fails.
            recordingManifest.save("   ", true)

            // stitching distance
            PilotSDK.setStitchingDistance(config!!.getStitchingDistance().value, 0.9f)

            // the stitched recording gets a new recorder for the new filename
            actualRecorder?.stop()
            // An older recorder is stopped and dropped before the new one is built.
            actualRecorder = null

            finishStreamRec()

            // update the memomotion ratio
            val memomotionRatio = config!!.getFramerate().getMemomotionRatio(getCameraPreview().frameRate)
            // The ratio is derived from the configured framerate and the camera mode's frame rate,
            // and the frame metadata reads it from here on.
            pilot_memomotion_ratio = memomotionRatio
            Logger.debug(logtag, "Setting memomotion ratio to PilotSDK: " + memomotionRatio)
            PiPano.setMemomotionRatio(memomotionRatio)

            // Stitching picks the recorder path; otherwise the stitcher records to a .sti file.
            if (config!!.getUseStitching()) {
                startStitchedRecording(rec, basename, folder + "/" + basename)
            } else {
                startUnstitchedRecording(folder + "/" + basename + ".sti")
            }

            // The flush tick gets this recording's bookkeeping writer.
            startFlushTick(frameBookkeepingFile)
            Globals.recording = true

            // The mirror is told about the new folder after the recorder runs.
            applyMirrorConfig()
            recordingMirror?.recordingStarted(rec.getRecordingFolderPath(), rec.getRecordingsRootPath())

            // bring back a live view deferred while the recording started
            runPendingResume()
        } catch (e: Exception) {
            // Undoes the recording flag, the storage session and the flush tick. The hub gets
            // Faulty and is told to stop.
            Globals.recording = false
            activeSession.set(null)
            stopFlushTick()
            val message = "Could not start recording due to exception: ${e.message}"
            mms_worker!!.scheduleHubMessage(SystemStatus.Faulty, 5000, message)
            Logger.error(logtag, message)
            Logger.error(logtag, e.toString())
            Logger.error(logtag, e.stackTraceToString())

            // tell the hub that the recording stopped
            Globals.control.stopRecord()
        }
    }


    /**
     * Session of one recording: the storage identity taken at the start, the root and folder
     * paths, and the recording, plus the lost flag and the loss debounce.
     */
    private class Session(
        val identity: StorageRoot.Identity,
        val root: String,
        val folder: String,
        val recording: Recording
    ) {
        /**
         * Volatile because the watcher sets it on one thread and doStopRecording reads it on
         * another.
         */
        @Volatile var lost = false
        /**
         * Each session gets its own debounce state, so reports from an earlier recording never
         * count toward a new one.
         */
        val debounce = StorageRoot.LossDebounce()
    }

    /**
     * Result of runBounded; ok means it neither timed out nor failed.
     */
    private class Bounded(val timedOut: Boolean, val failure: Throwable?) {
        val ok: Boolean get() = !timedOut && failure == null
    }
}
