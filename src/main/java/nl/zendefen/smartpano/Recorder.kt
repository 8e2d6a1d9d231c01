/*
 * The stitched-recording engine: the stitcher draws into getInputSurface(), MediaRecorderUtil
 * encodes it (no audio) and writes it with an optional metadata track into <path>.<ext>: MP4 through
 * the camera's muxer, MPEG-TS through the FFMPEG muxer (which also hands the muxed bytes to
 * muxedDataSink when set). The container and metadata follow the VideoFormat: MP4GoPro carries
 * GPMF, MPEGTSKLV carries MISB0601 KLV, limited to metadataRate samples a second (0: every frame).
 * The RecorderListener of the options pairs each encoded frame with its camera metadata and decides
 * which frames are kept; each kept frame is also announced as RECORDER_FRAME_CALLBACK with its
 * encoder frame number. Calls go setup(), start(), stop().
 */
package nl.zendefen.smartpano

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface

import nl.zendefen.core.metadata.misb0601.MISB0601Config
import nl.zendefen.multimedia.MediaRecorderUtil
import nl.zendefen.multimedia.codecs.WellknownCodec
import nl.zendefen.multimedia.metadata.GPMFMetadataEncoder
import nl.zendefen.multimedia.metadata.IMetadataEncoder
import nl.zendefen.multimedia.metadata.MISB0601MetadataEncoder
import nl.zendefen.multimedia.metadata.decorators.MetadataFramerateLimiter
import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer
import nl.zendefen.multimedia.muxing.IMediaMuxer
import nl.zendefen.multimedia.muxing.MuxerType
import nl.zendefen.multimedia.muxing.PilotMediaMuxer
import nl.zendefen.smartpano.enums.VideoFormat
import nl.zendefen.smartpano.mms.AndroidInternalSensorData

class Recorder(
    private val context: Context,
    options: RecorderOptions?,
    private val events: (RecorderEvents, Any?) -> Unit
) {
    enum class RecorderEvents { RECORDER_FRAME_CALLBACK }

    interface RecorderListener {
        fun onStarted()
        fun onStopped()
        fun onDisposed()
        fun onFrameEncoded(metadata: FrameMetadata?, encoder_pts_us: Long, sensorData: AndroidInternalSensorData?, skipped_on_purpose: Boolean)
        fun shouldRecordFrame(meta: FrameMetadata?): Boolean
        fun getMetadata(buffInfo: MediaCodec.BufferInfo?): FrameMetadata?
        fun onMetadataEncoderCreated(meta_encoder: IMetadataEncoder?)
        fun onVideoFormatCreated(videoFormat: MediaFormat?)
        fun onAudioFormatCreated(audioFormat: MediaFormat?)
        fun onMuxerCreated(muxer: IMediaMuxer?)
        fun onCodecsConfigured()
        fun onInitialized()
    }

    /** Equirectangular output: the height is half the width. */
    class RecorderOptions(
        val label: String,
        val path: String,
        val format: VideoFormat,
        val fps: Float,
        val width: Int
    ) {
        var muxedDataSink: FFMPEGMediaMuxer.IFFMPEGMuxerCallbacks? = null
        var metadataRate: Int = 0
        var gpmf_strip_subseconds: Boolean = false
        var keyframe_only: Boolean = false
        var videoCodec: WellknownCodec = WellknownCodec.H264
        var listener: RecorderListener? = null
        val fmt_container: MuxerType =
            if (format == VideoFormat.MP4 || format == VideoFormat.MP4GoPro) MuxerType.MPEG4 else MuxerType.MPEGTS

        companion object {
            @JvmStatic
            fun createDefault(label: String, path: String, format: VideoFormat, fps: Float, width: Int) =
                RecorderOptions(label, path, format, fps, width)
        }
    }

    private val options = requireNotNull(options) { "Recorder needs options" }
    private var util: MediaRecorderUtil? = null
    private var metadataEncoder: IMetadataEncoder? = null
    private var inputSurface: Surface? = null

    fun setup() {
        val o = options
        val listener = o.listener
        val muxer: IMediaMuxer = if (o.fmt_container == MuxerType.MPEG4) {
            PilotMediaMuxer()
        } else {
            FFMPEGMediaMuxer().apply {
                setMuxerType(MuxerType.MPEGTS)
                setCallbacks(o.muxedDataSink)
            }
        }
        muxer.setOutputPath(getRecordingPath())
        listener?.onMuxerCreated(muxer)

        val encoder: IMetadataEncoder? = when (o.format) {
            VideoFormat.MP4GoPro -> GPMFMetadataEncoder("SmartPano").apply { setStripSubseconds(o.gpmf_strip_subseconds) }
            VideoFormat.MPEGTSKLV -> MISB0601MetadataEncoder(MISB0601Config("SmartPano", o.label, "SmartPano"))
            else -> null
        }
        metadataEncoder = encoder?.let { MetadataFramerateLimiter(it, o.metadataRate) }
        listener?.onMetadataEncoderCreated(metadataEncoder)

        val height = o.width / 2
        val fps = Math.max(1, Math.round(o.fps))
        val videoFormat = MediaFormat.createVideoFormat(o.videoCodec.android_codec_mimetype, o.width, height)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, (o.width.toLong() * height * fps / 10).toInt())
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        listener?.onVideoFormatCreated(videoFormat)
        listener?.onAudioFormatCreated(null)

        val u = MediaRecorderUtil(context, videoFormat, null, o.keyframe_only, muxer, metadataEncoder, null,
            object : MediaRecorderUtil.MediaRecorderUtilListener {
                override fun shouldRecordFrame(fmeta: FrameMetadata?): Boolean =
                    listener?.shouldRecordFrame(fmeta) ?: true

                override fun getFrameMetadata(bufferinfo: MediaCodec.BufferInfo?): FrameMetadata? =
                    listener?.getMetadata(bufferinfo)

                override fun onMetadata(fmeta: FrameMetadata?, originalPTS_us: Long, sensorData: AndroidInternalSensorData?, dropFrame: Boolean) {
                    listener?.onFrameEncoded(fmeta, originalPTS_us, sensorData, dropFrame)
                    if (!dropFrame) events(RecorderEvents.RECORDER_FRAME_CALLBACK, util!!.getFrameNumber() - 1)
                }
            })
        util = u
        u.configure()
        inputSurface = u.getVideoEncoderSurface()
        listener?.onCodecsConfigured()
        listener?.onInitialized()
    }

    fun start() {
        util!!.startRecord()
        options.listener?.onStarted()
    }

    /** Waits for the encoder to drain and the file to be closed. */
    fun stop() {
        val u = util ?: return
        u.stopRecord()
        u.release()
        inputSurface?.release()
        options.listener?.onStopped()
        options.listener?.onDisposed()
    }

    /** The file being written: <path>.<ext>. */
    fun getRecordingPath(): String = options.path + "." + options.format.getExtension()

    fun getMetadataEncoder(): IMetadataEncoder? = metadataEncoder

    fun getInputSurface(): Surface = inputSurface!!

    fun getMediaRecorderUtil(): MediaRecorderUtil? = util
}
