/*
 * Turns frames drawn onto a MediaCodec input surface into an encoded video stream, muxes it into
 * MPEG-TS with an optional metadata track, and sends it as UDP datagrams. The constructor only
 * builds the video MediaFormat. setup() creates the PTZ objects, the encoder and the metadata
 * encoder. The encoder's format-change notification then lazily creates the muxer and output. Each
 * encoded buffer arriving on the codec callback is retimed, paired with a metadata sample and
 * written to the muxer tracks; the muxer's data callback rewrites the PMT and writes to the output
 * stream. A write failure starts a timestamp-based pause, after which the output is rebuilt at the
 * next key frame. Calls must go constructor, setup(), then getEncoderInputSurface() or
 * attachToCropper(), then close().
 */
package nl.zendefen.smartpano;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.core.enums.SeekDirection;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.decorators.OutputAggregatorStream;
import nl.zendefen.core.io.streams.decorators.OutputStreamMultiplexer;
import nl.zendefen.core.io.streams.output.DatagramOutputStream;
import nl.zendefen.core.metadata.misb0601.MISB0601Config;
import nl.zendefen.graphics.gles.SurfaceCropper;
import nl.zendefen.graphics.gles.blit.PTZBlitAttributesUpdater;
import nl.zendefen.mms.configuration.PTZNodeConfig;
import nl.zendefen.mms.configuration.PTZPosition;
import nl.zendefen.mms.configuration.PTZSpeed;
import nl.zendefen.multimedia.codecs.CodecSpecificData;
import nl.zendefen.multimedia.metadata.CammTrackEncoder;
import nl.zendefen.multimedia.metadata.GPMFMetadataEncoder;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;
import nl.zendefen.multimedia.metadata.MISB0601MetadataEncoder;
import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer;
import nl.zendefen.multimedia.muxing.IMediaTrack;
import nl.zendefen.multimedia.muxing.MuxerType;
import nl.zendefen.multimedia.muxing.TsPmtKlvRewriter;
import nl.zendefen.multimedia.timestamping.IFrameTimestampCalculator;
import nl.zendefen.multimedia.timestamping.ratebased.AutoIncFramerateTimestampCalculator;
import nl.zendefen.smartpano.mms.streaming.StreamConfig;
import nl.zendefen.smartpano.mms.worker.SmartPanoPTZNode;
import nl.zendefen.video.enums.BitrateMode;
import nl.zendefen.video.enums.MetadataFormat;
import nl.zendefen.video.enums.StreamProtocol;

/**
 * Represents a low-latency video stream with optional metadata.
 * The constructor fills blank config fields with defaults using {@link StreamConfig#fillBlanksWithDefaults()}
 */
public class Stream implements AutoCloseable{

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logtag = "Stream";
    /**
     * Minimum pause after an output failure before a rebuild is tried; the rebuild also waits for
     * a key frame, so the real gap can be longer.
     */
    private static final long OUTPUT_RETRY_MILLIS = 5000;
    // Minimum spacing applied between successive stream PTS values when frame-rate spacing would collapse (e.g. freezes repeating a camera PTS)
    private static final long MIN_PTS_STEP_US = 1000;

    /**
     * Shared with the caller: getConfig returns this same object, already changed by
     * fillBlanksWithDefaults in the constructor.
     */
    private StreamConfig config;
    /**
     * Either the datagram multiplexer or the aggregator wrapping it; null until createOutput runs
     * and set back to null on EOS, during failure recovery and on close.
     */
    private OutputStream output_stream;
    /**
     * Created in createEncoder; all output handling runs in its asynchronous callback, not on the
     * caller's thread.
     */
    private MediaCodec encoder_video;
    /**
     * Encoder input surface from createInputSurface; it is handed to the cropper, which draws into
     * it.
     */
    private Surface encoder_surface_video;
    /**
     * Null whenever no muxer is ready; the encoder callback then logs an error and drops the
     * buffer.
     */
    private IMediaTrack muxer_track_video;
    /**
     * Set only when a metadata encoder already existed at the moment the muxer was created.
     */
    private IMediaTrack muxer_track_metadata;
    /**
     * Created lazily on the first encoder format change and rebuilt by recreateOutputAfterFailure.
     */
    private FFMPEGMediaMuxer muxer;
    /**
     * Starts as the requested format from the constructor, then is replaced by the encoder's
     * output format after configure and on each format change.
     */
    private MediaFormat codec_format_video;
    /**
     * Rate-based fallback clock, used when a buffer has no usable camera time or holds codec
     * config data.
     */
    private IFrameTimestampCalculator video_timestamper;
    /**
     * Built from the format on the first format change or the first codec config buffer, whichever
     * comes first, and updated from later config buffers.
     */
    private CodecSpecificData csd_video;
    /**
     * Stays null when the metadata format is None or unrecognised; the callback then writes video
     * only.
     */
    private IMetadataEncoder meta_encoder;
    /**
     * Volatile because it may be set from any thread while the codec callback thread reads it.
     */
    private volatile IFrameTimeResolver frame_time_resolver;
    /**
     * Atomic counters, so the getters can be read from other threads while the codec callback
     * increments them.
     */
    private final AtomicLong frames_streamed = new AtomicLong();
    private final AtomicLong frames_without_frame_time = new AtomicLong();
    // Camera timeline anchor: first seen timestamp, for latching time on this stream
    private long pts_first_camera_us = -1;
    // Last stream PTS we emitted, for monotonicity re-synchronisation after freezes etc.
    private long pts_last_us = -1;

    // Re-write PMT in the TS to indicate the use of KLV stream
    private final TsPmtKlvRewriter pmt_rewriter = new TsPmtKlvRewriter();

    // ptz_node can be null if no PTZ capabilities are configured for this stream
    private SmartPanoPTZNode ptz_node;

    /**
     * Null unless createPTZStuff completed; it is passed to the cropper even when null.
     */
    private PTZBlitAttributesUpdater ptz_updater;

    /**
     * Set only at the end of a successful setup(); it gates the public accessors.
     */
    private boolean initialized = false;
    /**
     * Set once at the end of close() and never cleared.
     */
    private boolean disposed = false;
    // Output failure/retry bookkeeping
    // Unix time of the last failed output
    private volatile long output_failed_at_millis = 0;
    // Reason for current error to aid in debugging
    private volatile String output_failure_reason = null;
    // True when output should wait for keyframe before writing
    private boolean output_wait_for_keyframe = false;

    /**
     * Set together in attachToCropper and cleared together in close.
     */
    private SurfaceCropper associatedCropper;
    private SurfaceCropper.SurfaceCropperOutput cropOutput;

    /**
     * Creates no codec or socket; it only checks the URL and fills the requested video format.
     */
    public Stream(StreamConfig config)
    {
        // A null config throws NullPointerException before any defaults are applied.
        this.config = Objects.requireNonNull(config);

        // Enforce sane defaults :)
        config.fillBlanksWithDefaults();

        // The URL is read after defaults are filled, so a default URL passes this check.
        String stream_uri = config.getStreamUrl();
        if(stream_uri == null || stream_uri.isEmpty())
        {
            throw new IllegalArgumentException("Cannot setup stream for null or empty stream uri!");
        }

        // Video
        long bitrate = config.getBitrate();
        int width = config.getVideoWidth();
        int height = config.getVideoHeight();
        float framerate = config.getVideoFramerate();
        // The MIME type comes from the configured codec enum.
        codec_format_video = MediaFormat.createVideoFormat(config.getVideoCodec().mime_android, width, height);
        // COLOR_FormatSurface is required because frames come from the input surface made in
        // createEncoder, not from input buffers.
        codec_format_video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        codec_format_video.setFloat(MediaFormat.KEY_FRAME_RATE, framerate);
        // MediaFormat stores the bitrate as an int, so the long value is narrowed.
        codec_format_video.setInteger(MediaFormat.KEY_BIT_RATE, (int)bitrate);

        // When no mode is configured, the key is left unset and the codec picks its own mode.
        BitrateMode bitrate_mode = config.getBitrateMode();
        if(bitrate_mode != null)
        {
            codec_format_video.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrate_mode.amc_id);
        }

        // A negative interval leaves KEY_I_FRAME_INTERVAL unset.
        int keyframe_interval = config.getCodecIFrameInterval();
        if(keyframe_interval >= 0)
        {
            codec_format_video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframe_interval);
        }
    }

    public StreamConfig getConfig() { return this.config; }

    // Hook up a per-frame live timestamp interface to get actual camera frame timing
    public void setFrameTimeResolver(IFrameTimeResolver frame_time_resolver) { this.frame_time_resolver = frame_time_resolver; }

    // Number of frames streamed
    public long getStreamedFrames() { return frames_streamed.get(); }

    // Number of frames for which no camera frame time could be resolved, i.e. streamed without receiving-time based metadata
    public long getFramesWithoutFrameTime() { return frames_without_frame_time.get(); }

    // Derive the stream timeline from the camera timeline (relative to its first frame) or, lacking camera timing, from the configured frame rate.
    // - The return value is the presentation time to embed in the muxed stream.
    private long calculateStreamPts(MediaCodec.BufferInfo videoFrameInfo, boolean isCodecConfigData)
    {
        // Example: camera PTS 5,000,000 then 5,033,333 then 5,033,333 again gives stream PTS 0,
        // 33,333 and, after the clamp, 34,333.
        long cameraPts = videoFrameInfo.presentationTimeUs;
        long ptsStream;

        // Codec config buffers and non-positive camera times use the rate-based clock instead of
        // the camera anchor.
        if (isCodecConfigData || (cameraPts<=0)) {
            ptsStream = video_timestamper.calculatePtsMicroseconds(videoFrameInfo);
        } else {
            // Determine PTS by camera frame timing
            if (pts_first_camera_us < 0) pts_first_camera_us = cameraPts;
            // The anchor is latched once per Stream and is not reset by output recovery, so the
            // timeline continues after a rebuild.
            ptsStream = cameraPts - pts_first_camera_us;
            // Keep the frame rate based timestamper advancing
            video_timestamper.calculatePtsMicroseconds(videoFrameInfo);
        }

        // Keep the stream timeline strictly monotonic even when the camera repeats or drops timestamps (e.g. freezes)
        if ((ptsStream <= pts_last_us) && !isCodecConfigData) {
            // Adds a fixed 1,000 µs step past the last emitted value: a repeat of 33,333 becomes
            // 34,333.
            ptsStream = pts_last_us + MIN_PTS_STEP_US;
        }

        // Codec config buffers never move pts_last_us and are never clamped, so they do not push
        // later frames forward.
        if (!isCodecConfigData) pts_last_us = ptsStream;

        return ptsStream;
    }

    /**
     * Public accessors require that setup() has succeeded and close() has not yet run.
     */
    private void assertInitialized()
    {
        if(!initialized)
        {
            throw new IllegalStateException("This Stream object has not yet been initialized!");
        }

        if(disposed)
        {
            throw new IllegalStateException("This Stream object has already been disposed!");
        }
    }


    /**
     * Only checks initialized, so a second setup() throws; setup() after close() is also refused
     * because close() leaves initialized true.
     */
    private void assertStateless()
    {
        if(initialized)
        {
            throw new IllegalStateException("This Stream object has already been initialized!");
        }
    }

    /**
     * For MPEGTS this returns 7 × 188 = 1,316 bytes, and 4,096 for every other protocol.
     */
    private int getHintedBufferSize()
    {
        switch (config.getProtocol())
        {
            case MPEGTS: {
                // Magic: seven ts packets fit in a single MTU when using UDP/RTP
                return 7 * 188;
            }
            default: {
                return 4 * 1024;
            }
        }
    }

    /**
     * Idempotent: an existing output is kept. Only host and port are taken from the URL; a URL
     * without a port passes URI's -1 on to the endpoint.
     */
    private void createOutput() throws SocketException, FileNotFoundException {
        if(output_stream != null)
        {
            return;
        }

        // URI.create throws IllegalArgumentException for a malformed URL, which reaches the caller
        // of createMuxerAndStream.
        URI uri = URI.create(config.getStreamUrl());
        OutputStreamMultiplexer mux = new OutputStreamMultiplexer();
        StreamProtocol protocol = config.getProtocol();
        switch (protocol)
        {
            case MPEGTS: {
                DatagramOutputStream stream = new DatagramOutputStream();

                Endpoint e = new Endpoint();
                e.setHost(uri.getHost());
                e.setPort(uri.getPort());
                stream.addEndpoint(e);

                // Hook stream up
                mux.addOutput(stream);
                // The multiplexer becomes the output first, so with aggregation off it is written
                // to directly.
                output_stream = mux;

                /* Do buffering if enabled */
                if(config.getAggregatePackets())
                {
                    // A negative configured size means use the protocol hint, such as 1,316 bytes
                    // for MPEGTS.
                    int buf_size = config.getInternalMuxerBufferSize();
                    if(buf_size < 0)
                    {
                        buf_size = getHintedBufferSize();
                    }
                    // The aggregator wraps the multiplexer, so close() on output_stream reaches
                    // the datagram stream through it.
                    output_stream = new OutputAggregatorStream(output_stream, buf_size);
                }

                break;
            }
            // Only MPEGTS is built; any other protocol throws here and again in createMuxer.
            default: {
                throw new IllegalArgumentException("Unsupported stream protocol: " + protocol.toString());
            }
        }

    }

    /**
     * Idempotent; the encoder chosen first is kept for the Stream's lifetime, including after
     * output rebuilds.
     */
    private void createMetadataEncoder()
    {
        if(meta_encoder != null)
        {
            return;
        }

        MetadataFormat fmt = config.getMetadataFormat();
        switch (fmt)
        {
            case None: {
                meta_encoder = null;
                break;
            }
            case STANAG4609: {

                // This MISB0601 config is passed straight to the encoder with no null check.
                MISB0601Config mcfg = config.getMISB0601Config();

                Logger.debug(logtag, "Creating stream MISB0601 metadata encoder");

                meta_encoder = new MISB0601MetadataEncoder(mcfg);
                break;
            }
            case GoogleCAMM: {

                Logger.debug(logtag, "Creating stream CAMM metadata encoder");

                meta_encoder = new CammTrackEncoder();
                break;
            }
            case GoProTelemetry: {

                String dev_name = config.getGPMFConfig().getDeviceName();

                // If no device name configured, use a default
                if(dev_name == null || dev_name.isEmpty())
                {
                    // Empty or missing device names fall back to this fixed name.
                    dev_name = "SmartPano";
                }

                Logger.debug(logtag, "Creating stream GPMF metadata encoder with device name: " + dev_name);

                meta_encoder = new GPMFMetadataEncoder(dev_name, true);
                break;
            }
            default: {
                Logger.error(logtag, "Invalid metadata format configured!");
                meta_encoder = null;
                break;
            }
        }
    }


    /**
     * Idempotent; it builds the FFMPEG muxer and registers tracks but does not start it, because
     * createMuxerAndStream must set callbacks first.
     */
    private void createMuxer()
    {
        if(muxer != null)
        {
            return;
        }

        StreamProtocol protocol = config.getProtocol();
        switch (protocol)
        {
            case MPEGTS: {
                MuxerType mtype = MuxerType.MPEGTS;
                muxer = new FFMPEGMediaMuxer();
                muxer.setMuxerType(mtype);

                if (config.getAggregatePackets())
                {
                    // Disable buffering since we are writing entire TS frames/'packets' to our buffered output stream
                    Logger.debug(logtag, "Disabling FFMPEG internal AVIO buffer because we are going to do our own packet splitting/aggregating");
                    // When aggregating, the muxer hands over each chunk at once and
                    // OutputAggregatorStream does the packing, so the muxer writes directly,
                    // past its internal buffer.
                    muxer.setUseDirectMode(true);
                }
                else
                {
                    // Force a certain buffer size, either configured or hinted by the selected protocol
                    int size = config.getInternalMuxerBufferSize();
                    if(size < 0)
                    {
                        size = getHintedBufferSize();
                    }

                    Logger.debug(logtag, "Setting FFMPEG internal AVIO buffer size to: " + size);

                    // Without aggregation the muxer buffers internally, for example 1,316 bytes
                    // for MPEGTS when no size is configured.
                    muxer.setInternalBufferSize(size);
                }

                // Trigger muxing of format
                muxer_track_video = muxer.addTrack(codec_format_video);

                // If initialized, add metadata track now
                if(meta_encoder != null)
                {
                    // Whether a metadata track exists depends on meta_encoder existing now; a
                    // muxer created earlier carries video only, and the callback then skips
                    // metadata.
                    muxer_track_metadata = muxer.addTrack(meta_encoder.getMediaFormat());
                }

                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported stream protocol: " + protocol.toString());
            }
        }
    }


    /**
     * Callback first, then configure, then createInputSurface, then start: MediaCodec needs an
     * async callback set before configure, and an input surface created between configure and
     * start.
     */
    private void createEncoder()  throws IOException {

        String encoder_mime = codec_format_video.getString(MediaFormat.KEY_MIME);
        // Default frame time calculation method of encoder
        float framerate = config.getVideoFramerate();

        // Calculate frame rate
        if(framerate<=0) framerate=7.0f;
        // A non-positive configured frame rate falls back to 7 fps for the rate-based clock.
        video_timestamper = new AutoIncFramerateTimestampCalculator(framerate);

        // Gets the first encoder matching the mime
        encoder_video = MediaCodec.createEncoderByType(encoder_mime);

        // Every encoded buffer passes through here, and each return inside the try still reaches
        // the finally that releases the buffer.
        encoder_video.setCallback(new MediaCodec.Callback(){

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // This stream does not require input, the surface is its encoder's input
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
            {
                // Check for special values
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    // Expired, do nothing
                    return;
                }
                else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Uses the same handler as onOutputFormatChanged, so both paths can create the
                    // muxer.
                    onEncoderOutputFormatChanged(encoder_video.getOutputFormat());
                    return;
                }


                // Key-frame, end-of-stream and codec-config flags are read once and decide
                // dropping, recovery and teardown below.
                boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                boolean isEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                boolean isCodecConfigData = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;

                // Fetched before the try so the finally can release the index even when writing
                // fails.
                ByteBuffer data = codec.getOutputBuffer(index);
                // Any exception from retiming, metadata or muxing lands in the catch and puts the
                // stream into the output-failure state.
                try {

                    // Get elapsed frame time
                    long pts = info.presentationTimeUs;

                    // If in output-fail state, we must wait for (1) Key frame and (2) Time to be right
                    if ((output_failed_at_millis != 0) && !isEOS)
                    {
                        // Example: a failure at 10,000 ms drops a key frame at 12,000 because only
                        // 2,000 ms have passed, drops a non-key frame at 15,500, and tries a
                        // rebuild at a key frame at 16,000.
                        if (System.currentTimeMillis() - output_failed_at_millis < OUTPUT_RETRY_MILLIS || !isKeyFrame)
                        {
                            // Let's wait some time before trying to recreate the muxer
                            // Also, in case the remote stops receiving the MPEG-TS stream, it's better to start feeding it again right at the start of a new GoP
                            // Drop this frame
                            return;
                        }

                        // A failed rebuild restarts the 5 s pause, so this buffer is dropped as
                        // well.
                        if(!recreateOutputAfterFailure())
                        {
                            // Retry later
                            return;
                        }
                    }


                    // After output recreation, wait for keyframe
                    if(output_wait_for_keyframe)
                    {
                        // We have to wait for a keyframe or codec config data, drop this frame
                        if(!isKeyFrame && !isCodecConfigData)
                        {
                            // Delta frames are dropped until a key frame or codec config arrives,
                            // because the new muxer has no earlier frames to reference.
                            return;
                        }

                        // After a rebuild triggered by a key frame, this same frame clears the
                        // flag and is written.
                        output_wait_for_keyframe = false;
                    }

                    // Codec config buffers also go through the muxer path below, after updating
                    // csd_video.
                    if(muxer_track_video != null)
                    {
                        // If the stream has been stopped due to output stream errors, ignore data
                        // A new stream is created after the time limit elapses and this happens at a keyframe, it doesnt like frames without keyframes.

                        // Car analogy: You broke the brakes, you stop the car. You can't drive the car futther until you have fixed the brake. But you can stand beside the car and add the new parts that will make you able to drive again.

                        if(isCodecConfigData) {
                            Logger.debug(logtag, "Got codec specific data for video stream");

                            if(csd_video == null) {
                                // A config buffer may arrive before any format change, so
                                // csd_video may still be missing here.
                                csd_video = new CodecSpecificData(codec_format_video);
                            }
                            csd_video.updateFromBuffer(data, info);
                        }

                        // Resolve video frame timestamp, for Codec config, ignore timing
                        long receive_time_micros_utc= -1;

                        // Config buffers skip the resolver and the counters. The resolver is
                        // queried with the encoder's original PTS, before it is replaced by the
                        // stream PTS below.
                        if(!isCodecConfigData)
                        {
                            // Get live timing data
                            FrameMetadata frame_metadata = frame_time_resolver != null ? frame_time_resolver.resolve(pts) : null;

                            // Filter out leaks and errors
                            if(frame_metadata != null && frame_metadata.ts_orig_pilot_ms>0)
                            {
                                // Milliseconds become microseconds, for example 1,500 ms gives
                                // 1,500,000 µs; zero or negative times count as missing.
                                receive_time_micros_utc = frame_metadata.ts_orig_pilot_ms*1000;
                            } else {
                                // No valid frame time
                                frames_without_frame_time.incrementAndGet();
                            }
                            
                            // Counted before writing, so a frame whose write then fails is still
                            // counted.
                            frames_streamed.incrementAndGet();
                        }
                            
                        // Compute the stream PTS used by metadata encoder and container muxer
                        info.presentationTimeUs = calculateStreamPts(info, isCodecConfigData);
                        // Force the constant minimum frame period for the sample duration to be able to set duration of the written frame
                        float minFps = config.getVideoFramerate();
                        // Frame duration comes from the configured rate: 30 fps gives 33,333 µs; 0
                        // falls back to 7 fps and 142,857 µs.
                        if(minFps<=0) minFps=7.0f;
                        long duration_micros = (long)(1000000L / minFps);

                        // A metadata sample goes out with every buffer, including codec config
                        // buffers, using the same stream PTS as the video.
                        if (meta_encoder != null && muxer_track_metadata != null) {
                            // Submit PTS and frame time
                            meta_encoder.setPTSMicros(info.presentationTimeUs);
                            // Gets -1 when no camera receive time was resolved, including for
                            // codec config buffers.
                            meta_encoder.submitFrameTimeMicrosUTC(receive_time_micros_utc);

                            ByteBuffer enc_data = meta_encoder.encodeData();

                            // An encoder with nothing to write gives null (GPMF before its first
                            // GPS data): the frame then goes without a metadata sample.
                            if (enc_data != null) {
                                // Create buffer info for enc_data
                                ((Buffer) enc_data).position(0);
                                // The video flags are copied, so the metadata sample carries the same
                                // key-frame, config and EOS flags as its video frame.
                                MediaCodec.BufferInfo metadataFrameInfo = new MediaCodec.BufferInfo();
                                metadataFrameInfo.presentationTimeUs = info.presentationTimeUs;
                                metadataFrameInfo.size = enc_data.remaining();
                                metadataFrameInfo.offset = info.offset;
                                metadataFrameInfo.flags = info.flags;

                                // Metadata is written before its video frame.
                                muxer_track_metadata.writeData(enc_data, metadataFrameInfo, duration_micros);
                            }
                        }

                        // Write the video frame
                        muxer_track_video.writeData(data, info, duration_micros);

                        // On EOS the muxer and output are torn down, but muxer_track_metadata and
                        // the failure fields stay as they are.
                        if(isEOS) {
                            Logger.debug(logtag, "Got EOS from Android MediaCodec!");

                            muxer.stop();
                            muxer = null;
                            muxer_track_video = null;
                            try {
                                output_stream.close();
                            } catch (Exception ee) {
                                Logger.error(logtag, "Got exception when stopping/disposing stream! " + ee.getMessage());
                            }

                            output_stream = null;
                        }
                    }
                    else{
                        // Missing track/codec info, somehow video has started already, skip fwd
                        Logger.error(logtag, "Got video data while video muxer track was null! This indicates a logic error");
                    }
                }
                catch (Exception e)
                {
                    // Only the first exception of an episode stamps the time, so repeated failures
                    // while waiting do not extend the 5 s pause.
                    if (output_failed_at_millis == 0)
                    {
                        output_failed_at_millis = System.currentTimeMillis();
                        if (output_failure_reason == null)
                        {
                            // A reason already set by onMuxedData's IO error is kept, because it
                            // is more specific than the exception reaching this point.
                            output_failure_reason = e.getMessage();
                        }
                        Logger.error(logtag, "Stream output failed (" + output_failure_reason + "); frames are skipped, retry in " + (OUTPUT_RETRY_MILLIS / 1000) + " s at the next key frame");
                    }
                }
                finally{
                    // Guards against negative special indices; every real index is released
                    // without rendering, whichever path was taken.
                    if(index >= 0){
                        encoder_video.releaseOutputBuffer(index, false);
                    }
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                // Codec errors are only logged; they do not enter the output-failure state or
                // trigger a rebuild.
                Logger.error(logtag, "Stream encoder encountered error! " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                Logger.debug(logtag, "Stream encoder output format changed! " + format.toString());
                // Logs, then shares the handling with the in-buffer format-change path.
                onEncoderOutputFormatChanged(format);
            }
        });

        // Configure encoder
        encoder_video.configure(codec_format_video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


        // Retrieve surface used for encoder input
        encoder_surface_video = encoder_video.createInputSurface();

        // Reload format info
        codec_format_video = encoder_video.getOutputFormat();

        // Start video encoder
        encoder_video.start();
    }


    /**
     * Leaves ptz_updater and ptz_node null when PTZ is disabled or the config is incomplete;
     * problems are logged, not thrown, so setup() continues.
     */
    private void createPTZStuff()
    {
        if(!config.getEnablePTZ())
        {
            return;
        }

        PTZNodeConfig ptz_cfg = config.getPTZNodeConfig();
        if(ptz_cfg == null)
        {
            Logger.error(logtag, "Cannot setup PTZ capabilities for video stream since ptz_enable has been set to true but no PTZ config object has been given!");
            return;
        }

        String nodetoken = ptz_cfg.getNodeToken();
        if(nodetoken == null || nodetoken.isEmpty())
        {
            Logger.error(logtag, "Cannot setup PTZ capabilities for video stream since the node token is required but was left null or empty!");
            return;
        }

        // A missing initial position becomes a default PTZPosition.
        PTZPosition initial_pos = ptz_cfg.getInitialPosition();
        if(initial_pos == null)
        {
            // Create identity position, must be initialized
            initial_pos = new PTZPosition();
        }

        // The updater is seeded below from the position: zoom + 1, x / 360, y / 360; zoom 0 and x
        // 90 give 1.0 and 0.25.
        PTZSpeed default_speed = ptz_cfg.getDefaultSpeed();
        if(default_speed == null)
        {
            default_speed = new PTZSpeed();
        }

        // Create a blitter attributes updater to synchronize the PTZ node and surface cropper
        ptz_updater = new PTZBlitAttributesUpdater(
            (float) (initial_pos.getZoom() + 1.0),
            (float) (initial_pos.getX() / 360.0),
            (float) (initial_pos.getY() / 360.0)
        );

        // Create PTZ node and hook it up to the above updater
        ptz_node = new SmartPanoPTZNode(
            nodetoken,
            ptz_cfg.getDisplayName(),
            ptz_updater,
            default_speed.toProtocolMessage()
        );
    }

    /**
     * Create and start muxer and output stream, wiring the muxer's output to the output stream
     *
     */
    private void createMuxerAndStream() throws SocketException, FileNotFoundException {
        // Make muxer & stream
        createMuxer();
        // Built after the muxer; both checks are idempotent, so only missing parts are made on
        // recovery.
        createOutput();

        // Callbacks are set before start so that no muxed bytes are produced without a
        // destination.
        muxer.setCallbacks(new FFMPEGMediaMuxer.IFFMPEGMuxerCallbacks() {
            @Override
            public void flush() {
            }

            @Override
            public long seek(long offset, SeekDirection whence) {
                // Seeking is not supported; -1 is returned to the muxer.
                Logger.warning(logtag, "Unexpected call to seek implementation in IFFMPEGMuxerCallbacks!");
                return -1;
            }

            // Runs inside muxer calls and writes straight into output_stream, so that stream must
            // exist before the muxer starts.
            @Override
            public int onMuxedData(byte[] data) {

                if (data == null)
                {
                    Logger.warning(logtag, "Got null data array in onMuxedData callback on FFMPEGMediaMuxer");
                    // Null input is reported as zero bytes consumed and nothing is written.
                    return 0;
                }

                try
                {
                    // Re-write PMT to notify remote about KLV stream
                    byte[] newdata = pmt_rewriter.process(data, 0, data.length);
                    // An empty rewriter result writes nothing, yet the full input length is still
                    // reported as consumed.
                    if (newdata.length > 0)
                    {
                        output_stream.write(newdata, 0, newdata.length);
                    }

                    return data.length;
                }
                catch (IOException e)
                {
                    // Only the reason is recorded here; the failure time is set by the encoder
                    // callback's catch when an exception reaches it.
                    if (output_failure_reason == null)
                    {
                        output_failure_reason = "IO exception while sending muxed data: " + e.getMessage();
                    }
                    // -1 reports the write failure back to the muxer.
                    return -1;
                }
            }
        });

        // Start muxer
        muxer.start();
    }

    /**
     * Recovery attempt for a previous output failure.
     * Tears down the (broken) muxer and output stream and rebuilds both.
     *
     * @return true when the output is available again, false when recreation failed (= a new attempt happens at a later time)
     */
    private boolean recreateOutputAfterFailure()
    {
        // Captured first because success clears output_failure_reason before the log line.
        String reason = output_failure_reason;

        try
        {
            // Tear down the broken muxer/stream
            if (muxer != null)
            {
                try
                {
                    // Stop errors on the broken muxer are logged and ignored so the teardown
                    // continues.
                    muxer.stop();
                }
                catch (Exception e)
                {
                    Logger.debug(logtag, "Discarding failed muxer: " + e.getMessage());
                }
            }

            // Clearing the tracks makes the encoder callback treat the stream as having no muxer
            // until createMuxerAndStream assigns new ones.
            muxer = null;
            muxer_track_video = null;
            muxer_track_metadata = null;

            if (output_stream != null)
            {
                try
                {
                    output_stream.close();
                }
                catch (Exception e)
                {
                    Logger.debug(logtag, "Discarding failed output: " + e.getMessage());
                }
            }

            // Set to null so that createOutput builds a new socket stream instead of returning
            // early.
            output_stream = null;

            // Re-create muxer and output stream
            createMuxerAndStream();

            // Clear failure state only once recreation succeeded
            output_failed_at_millis = 0;
            // Failure fields are cleared only after createMuxerAndStream did not throw.
            output_failure_reason = null;

            // Have to wait for keyframe, the GoP pre-output-failure is broken
            output_wait_for_keyframe = true;

            Logger.info(logtag, "Stream output re-created after failure (" + reason + "), resuming at the next key frame");
            return true;
        }
        catch (Exception e)
        {
            // Keep failure state intact, retry on a later frame
            output_failed_at_millis = System.currentTimeMillis();
            // Time and reason are refreshed, so the next attempt waits another 5 s from now.
            output_failure_reason = e.getMessage();
            Logger.error(logtag, "Stream output still unavailable (" + e.getMessage() + "); retry in " + (OUTPUT_RETRY_MILLIS / 1000) + " s");
            return false;
        }
    }

    /**
     * Called when the encoder's output format changes
     */
    private void onEncoderOutputFormatChanged(MediaFormat fmt)
    {
        // The new format is stored before any muxer is built, so createMuxer registers the video
        // track with it.
        codec_format_video = fmt;

        Logger.debug(logtag, "Video encoder changed output format: " + codec_format_video.toString());

        // Create codec specific data for the format if not present yet
        if(csd_video == null)
        {
            // An existing csd_video is kept and not rebuilt from the new format.
            csd_video = new CodecSpecificData(codec_format_video);
        }

        // If there is no muxer yet, setup the muxer and stream
        if(muxer == null)
        {
            try {
                // Errors are only logged; the muxer can stay null, and each later buffer then logs
                // the null-track error until a rebuild.
                createMuxerAndStream();
            } catch (Exception e)
            {
                Logger.error(logtag, "Got fatal error when encoder notified us of format change: " + e.getMessage());
            }
        }
    }

    /**
     * Initializes PTZ capabilities, the encoder and the metadata encoder
     */
    public void setup() throws IOException {
        // Refuses a second call. PTZ comes first, then the encoder, which starts at once and can
        // fire callbacks, then the metadata encoder.
        assertStateless();

        /* If enabled, configure PTZ capabilities for this stream */
        createPTZStuff();

        createEncoder();
        createMetadataEncoder();

        // Reached only when all steps succeed; an exception leaves the Stream uninitialized.
        initialized = true;
    }


    /**
     * Returns an input surface to which a camera (or yourself lol) can draw stuff on
     */
    public Surface getEncoderInputSurface() {
        // The surface is only handed out after a successful setup and before close.
        assertInitialized();

        return encoder_surface_video;
    }

    public PTZBlitAttributesUpdater getBlitUpdater()
    {
        // Null when PTZ was disabled or its config was incomplete.
        assertInitialized();

        // can be null if no PTZ capabilities are configured for this stream
        return ptz_updater;
    }

    public SmartPanoPTZNode getPTZNode()
    {
        // Null under the same conditions as the blit updater.
        assertInitialized();

        // can be null if no PTZ capabilities are configured for this stream
        return ptz_node;
    }

    /**
     * Attach this stream to a surface cropper
     * Connects its encoder input surface and wires this stream's PTZ node (if available) to output callbacks
     *
     * @param cropper Cropper to attach to.
     * @return newly constructed output
     */
    public SurfaceCropper.SurfaceCropperOutput attachToCropper(SurfaceCropper cropper) throws Exception {
        // The stream can be attached to one cropper only; a second call throws even if the cropper
        // is different.
        assertInitialized();

        Objects.requireNonNull(cropper);

        if(cropOutput != null)
        {
            throw new IllegalStateException("This Stream has already been connected to a cropper!");
        }

        int out_w = config.getVideoWidth();
        int out_h = config.getVideoHeight();

        // The output is sized from the configured video size and receives ptz_updater, which may
        // be null.
        SurfaceCropper.SurfaceCropperOutput crop_output = cropper.addOutput(
                getEncoderInputSurface(),
                out_w,
                out_h,
                true,
                ptz_updater
        );

        crop_output.setCallbacks(new SurfaceCropper.SurfaceCropperOutputCallbacks() {
            @Override
            public void onBeforeCrop() {

                // The PTZ position is advanced just before each crop, so the updater holds current
                // values when the frame is cut.
                if (ptz_node != null) {
                    ptz_node.updatePosition();
                }
            }

            @Override
            public void onCropped() {

            }
        });

        // Kept so that close() can detach this output.
        associatedCropper = cropper;
        cropOutput = crop_output;

        return crop_output;
    }


    // Promise you wont fuck up the order of disposables
    @Override
    public void close() throws Exception {

        // A second close() returns without doing anything.
        if(disposed) {
            return;
        }

        if(associatedCropper != null && cropOutput != null)
        {
            // The cropper output is removed before the encoder surface is released below.
            associatedCropper.removeSurface(cropOutput);
        }
        associatedCropper = null;
        cropOutput = null;

        // Dispose of the encoder objects
        if(encoder_surface_video !=null){encoder_surface_video.release();}
        encoder_surface_video = null;
        if(encoder_video !=null){
            // End of input is signalled before flush, stop and release, in that order.
            try {
                encoder_video.signalEndOfInputStream();
                encoder_video.flush();
                encoder_video.stop();
            } catch (Exception e) {
                Logger.debug(logtag, "Encoder stop failed while disposing: " + e.getMessage());
            }
            encoder_video.release();
        }
        encoder_video = null;
        // Stop errors are logged and ignored so that the output is still closed.
        if(muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                Logger.debug(logtag, "Muxer stop failed while disposing: " + e.getMessage());
            }
        }
        muxer = null;
        muxer_track_video = null;

        // This should be last
        try{
            // The output is closed after the muxer has stopped, since the muxer's data callback
            // writes into it.
            if(output_stream != null){output_stream.close();}
        } catch (Exception e)
        {
            // Stream already died
            Logger.debug(logtag, "Closing the output failed while disposing: " + e.getMessage());
        }
        output_stream = null;

        // Make it irreversible;
        disposed = true;
    }

    /**
     * No state check: this returns null before setup() and when no metadata format is set.
     */
    public IMetadataEncoder getMetadataEncoder()
    {
        return meta_encoder;
    }


}
