/*
 * Records video, optional microphone audio and optional per-frame metadata into an IMediaMuxer,
 * with one thread draining each MediaCodec encoder. Callers construct it, call configure, take the
 * encoder input surface, then call startRecord, stopRecord and release, in that order. The video
 * thread adds its track when the output format changes and starts the muxer on the first encoded
 * frame. It then asks the listener for frame metadata and whether to keep each frame, and writes
 * the video sample plus a matching metadata sample. With audio, the audio thread adds its track
 * first, then starts the video thread and blocks on mLock until the video track exists.
 * Accelerometer and gyroscope events arrive on the sensor callback into concurrent queues, which
 * the video thread drains to pick samples near a point a fixed time in the past.
 */
package nl.zendefen.multimedia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import nl.zendefen.core.Logger;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;
import nl.zendefen.multimedia.muxing.IMediaMuxer;
import nl.zendefen.multimedia.muxing.IMediaTrack;
import nl.zendefen.multimedia.timestamping.IFrameTimestampCalculator;
import nl.zendefen.smartpano.FrameMetadata;
import nl.zendefen.smartpano.mms.AndroidInternalSensorData;

public class MediaRecorderUtil {

	private static final String TAG = "MediaRecorderUtil";
	private static final String logtag = TAG;
	
	/**
	 * Read once from the video format and used only to derive the per-frame duration handed to the
	 * video track.
	 */
	private float mVideoFramerate; 

	/**
	 * Stays -1 without an audio format; a channel count of 1 selects mono capture, and any other
	 * value selects stereo.
	 */
	private int mAudioChannelCount = -1;
	private int mAudioSampleRate = -1;

	private final MediaFormat mVideoFormat;
	private final MediaFormat mAudioFormat;

	private MediaCodec mVideoEncoder;
	private MediaCodec mAudioEncoder;
	private AudioRecord mAudioRecord;

	/**
	 * When true, the video thread requests a sync frame after every dequeue attempt, and key
	 * frames the listener rejects are no longer kept anyway.
	 */
	private boolean key_frame_only_mode;
	
	private byte[] mAudioBuffer;
	private IMediaTrack track_video, track_audio, track_meta;

	/**
	 * Raw encoder PTS of the first frame with a positive timestamp, taken before any timestamper
	 * rewrite; it stays 0 until then.
	 */
	private long pts_first_stamp = 0;
	
	/**
	 * Counts every frame handed to the listener, saved or dropped; a frame's metadata gets the
	 * count before the increment, so numbering starts at 0.
	 */
	private long mFrameNumber = 0;
	private long mFrameOffset = 0;
	/**
	 * Volatile so both encoder threads see the false written by stopRecord or release and leave
	 * their loops.
	 */
	private volatile boolean mRun;

	// mutex control video audio muxer
	private final Object mLock = new Object();

	/**
	 * Filled on the sensor callback thread and drained by the video thread; events are removed as
	 * they are read.
	 */
	private final ConcurrentLinkedQueue<SensorEvent> mAccelerometerEventQueue = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<SensorEvent> mGyroscopeEventQueue = new ConcurrentLinkedQueue<>();
	private Context context;

	private final IMediaMuxer muxer;
	private final IMetadataEncoder meta_encoder;

	private final IFrameTimestampCalculator timestamper;
	private final MediaRecorderUtilListener mCallbacks;

	private SensorManager mSensorManager;

	private final Object mLocationLock = new Object();
	
	private Location mLocation;

	/**
	 * Routes each event to its queue by sensor type; events from any other sensor are discarded.
	 */
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
			final Queue<SensorEvent> queue;
			if (sensorType == Sensor.TYPE_GYROSCOPE) {
				queue = mGyroscopeEventQueue;
			} else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				queue = mAccelerometerEventQueue;
			} else {
				queue = null;
			}
			if (queue != null) {
				queue.offer(event);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@SuppressWarnings("FieldCanBeLocal")
	private final Thread mVideoThread = new Thread() {
		private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
		final ByteBuffer mCammData = ByteBuffer.allocate(64); // for camm, data at most 64 bytes
		final MediaCodec.BufferInfo mCammInfo = new MediaCodec.BufferInfo();

		@Override
		public void run() {
			// Each pass waits at most 1 ms for output, so a cleared mRun is noticed quickly; after
			// the loop this thread stops and releases its own encoder.
			while (mRun) {
				try {
					dequeueVideoFrame();
					if (key_frame_only_mode) {
						Bundle params = new Bundle();
						params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 1);
						mVideoEncoder.setParameters(params);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			try {
				mVideoEncoder.stop();
				mVideoEncoder.release();
			}catch (Exception e){
				e.printStackTrace();
			}
			synchronized (mLock) {
				mLock.notifyAll();
			}
			Log.i(TAG, "encoder video thread finish");
		}

		private void dequeueVideoFrame() throws IOException {
			int index = -1;
			try {
				// The timeout is in microseconds; negative results other than a format change,
				// such as try-again, fall through and the pass ends.
				index = mVideoEncoder.dequeueOutputBuffer(mBufferInfo, 1000);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.i(TAG, "Encoder video INFO_OUTPUT_FORMAT_CHANGED");
					MediaFormat mediaFormat = mVideoEncoder.getOutputFormat();

					// Setting track_video before notifying is what lets the audio thread, waiting
					// on mLock for it, continue.
					track_video = muxer.addTrack(mediaFormat);

					synchronized (mLock) {
						mLock.notifyAll();
					}
				} else if (index >= 0) {
					ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(index);
					if (encodedData != null && mBufferInfo.size > 0) {
						if(mBufferInfo.presentationTimeUs <= 0) {
							Log.e(TAG, "Pts must be > 0");
							mVideoEncoder.releaseOutputBuffer(index, false);
							return;
						}
						if(pts_first_stamp==0)pts_first_stamp = mBufferInfo.presentationTimeUs;
						// The muxer starts only on the first real frame, by which point the
						// metadata track (from configure), the audio track (added before this
						// thread starts) and the video track have all been added.
						if (!muxer.hasStarted())
							muxer.start();
						
						// get the metadata associated with this frame from Camera
						FrameMetadata fmeta = null;
						if(mCallbacks != null){
							fmeta = mCallbacks.getFrameMetadata(mBufferInfo);
						}
						// set mandatory framedata
						if(fmeta == null) {
							Logger.warning(logtag,"Failed to obtain metadata associated with frame!");
						}
						else {
							fmeta.recording_framenumber = mFrameNumber;
							fmeta.encoder_pts_us = mBufferInfo.presentationTimeUs;
						}
						
						// for timing reasons send original PTS
						long originalPTS_us = mBufferInfo.presentationTimeUs;
						
						// adjust captured frame presentation times to calculated frame times
						if (timestamper != null) {
							// getFrameMetadata and encoder_pts_us saw the encoder's own timestamp;
							// from here on the buffer carries the calculated one, and that is what
							// every track receives.
							mBufferInfo.presentationTimeUs = timestamper.calculatePtsMicroseconds(mBufferInfo);
						}

						if (fmeta != null) {
							fmeta.video_pts_us = mBufferInfo.presentationTimeUs;
						}
						
						boolean saveFrame = true;
						
						if(mCallbacks != null) {
							// let the listener override or extend save functionality (otherwise every frame is saved)
							saveFrame = mCallbacks.shouldRecordFrame(fmeta);
						}
						
						// key frames are always saved unless in key frame only mode
						boolean isKeyFrame = ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME);
						// Example: the listener rejects a key frame; in normal mode it is saved
						// anyway, while in key-frame-only mode it is dropped.
						if(!saveFrame && !key_frame_only_mode && isKeyFrame){
							saveFrame = true;
						}
						
						// get the sensor events closest to ~420 ms ago
						long currentTime = (SystemClock.elapsedRealtime() - 7 * 60) * 1000000; //ns

						// Polling consumes events: everything up to the chosen event, plus the one
						// after it, leaves the queue.
						SensorEvent accelerometerEvent = getSensorEventByTime(mAccelerometerEventQueue, currentTime);
						SensorEvent gyroscopeEvent = getSensorEventByTime(mGyroscopeEventQueue, currentTime);

						AndroidInternalSensorData sensorData = new AndroidInternalSensorData();
						sensorData.location = mLocation;
						sensorData.gyroscope = gyroscopeEvent;
						sensorData.acceleration = accelerometerEvent;

						mFrameNumber++;
						
						if(mCallbacks != null) {
							// Called for every frame, with dropFrame true when the frame will not
							// be written.
							mCallbacks.onMetadata(fmeta,originalPTS_us,sensorData,!saveFrame);
						}
						if(saveFrame){
							// The last argument is one frame's duration in microseconds: at 30
							// fps, 1,000,000 / 30 gives 33333.332, which the cast truncates to
							// 33333.
							track_video.writeData(encodedData, mBufferInfo, (long) (1_000_000 * 1.f / mVideoFramerate));

							if (track_meta != null && meta_encoder != null) {
								// Location, UTC wall-clock time and the chosen sensor samples are
								// submitted only when feedLabpanoData returns true.
								if(meta_encoder.feedLabpanoData()) {
									synchronized (mLocationLock) {
										if (mLocation != null) {
											meta_encoder.submitLocation(mLocation);
										}
									}
									final long timestampMillisUTC = System.currentTimeMillis();
									meta_encoder.submitTimestampMillisUTC(timestampMillisUTC);
									if (accelerometerEvent != null) {
										meta_encoder.submitSensorEvent(accelerometerEvent);
									}
									if (gyroscopeEvent != null) {
										meta_encoder.submitSensorEvent(gyroscopeEvent);
									}
								}

								// pass PTS again for defining frame relations
								meta_encoder.setPTSMicros(mBufferInfo.presentationTimeUs);

								ByteBuffer klvData = meta_encoder.encodeData();

								if (klvData == null && muxer.isAggregator()) {
									// always write an empty data frame so that every video frame has data accessible
									klvData = ByteBuffer.allocate(0);
								}

								// metadata is only written for saved video frames
								if (klvData != null) {
									MediaCodec.BufferInfo metaBufferInfo = new MediaCodec.BufferInfo();
									// The metadata sample shares the video frame's final PTS and
									// covers the buffer from offset 0 to its limit, with no flags.
									metaBufferInfo.set(0, klvData.limit(), mBufferInfo.presentationTimeUs, 0);
									track_meta.writeData(klvData, metaBufferInfo, -1);
								}
							}
						}
						// release frame image
						mVideoEncoder.releaseOutputBuffer(index, false);
					}
				}
			} catch (Exception e) {
				// A failure while handling one buffer is logged and swallowed, so the loop keeps
				// running.
				Logger.error(logtag,"Fatal exception encoder: " + e.toString());
				if (index >= 0) {
					try {
						mVideoEncoder.releaseOutputBuffer(index, false);
					} catch (Exception ignored) {
						// already released or codec no longer usable
					}
				}
			}
		}
	};

	private final Thread mAudioThread = new Thread() {
		private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
		private long presentationTimeUs;
		@Override
		public void run() {
			// Holds the last written audio PTS; starting at 0 lets the first positive timestamp
			// through.
			presentationTimeUs = 0;
			while (mRun) {
				encodeAudioFrame();
			}
			try {
				mAudioRecord.stop();
				mAudioRecord.release();

				mAudioEncoder.stop();
				mAudioEncoder.release();
			}catch (Exception e){
				e.printStackTrace();
			}
			Log.i(TAG, "encorder audio thread finish");
		}
		private void encodeAudioFrame(){
			ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
			// The zero timeout skips input for this pass when no input buffer is free, so draining
			// output below is never held up.
			int index = mAudioEncoder.dequeueInputBuffer(0);
			if (index >= 0) {
				// Blocks until up to 4096 bytes of PCM arrive; for 16-bit stereo at 44,100 Hz that
				// is 4096 / 4 = 1024 frames, about 23 ms.
				int size  = mAudioRecord.read(mAudioBuffer, 0, mAudioBuffer.length);
				if(size <0 ){
					return ;
				}
				ByteBuffer buffer = inputBuffers[index];
				buffer.clear();
				buffer.put(mAudioBuffer);
				// The input timestamp is System.nanoTime converted to microseconds at queue time.
				mAudioEncoder.queueInputBuffer(index, 0,  mAudioBuffer.length, System.nanoTime() / 1000, 0);
			}

			index = mAudioEncoder.dequeueOutputBuffer(mBufferInfo, 1000);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat mediaFormat  = mAudioEncoder.getOutputFormat();

				track_audio = muxer.addTrack(mediaFormat);

				// A second, non-blocking dequeue lets an output buffer that is already ready be
				// written in this same pass.
				index = mAudioEncoder.dequeueOutputBuffer(mBufferInfo, 0);
				Log.i(TAG, "Encoder audio INFO_OUTPUT_FORMAT_CHANGED");
				// The video thread starts only now, so the audio track is in the muxer before
				// video can start it; this thread then waits until the video thread has added its
				// track.
				mVideoThread.start();
				synchronized (mLock) {
					while (track_video == null && mRun) {
						Log.i(TAG, "Encoder audio Dead cycle");
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							Log.i(TAG,"Encoder audio Dead cycle" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
			if (index >= 0) {
				ByteBuffer encodedData = mAudioEncoder.getOutputBuffer(index);
				if (encodedData != null && mBufferInfo.size > 0) {
					if(mBufferInfo.presentationTimeUs > 0){
						// A buffer whose PTS is behind the last written one is skipped, while an
						// equal PTS is written; either way the buffer is released below.
						if(presentationTimeUs> mBufferInfo.presentationTimeUs){
							Log.e(TAG, "Audio sample time is not incremental,ignore this ByteBuffer.");
						}else{
							track_audio.writeData(encodedData, mBufferInfo, -1);
							presentationTimeUs = mBufferInfo.presentationTimeUs;
						}
					}else {
						Log.e(TAG, "Audio sample time must > 0");
					}
				}
				mAudioEncoder.releaseOutputBuffer(index, false);
			}
		}
	};

	// If audioFormat is not provided, no audio will be recorded
	public MediaRecorderUtil(Context context,
							 MediaFormat videoFormat,
							 MediaFormat audioFormat,
							 boolean key_frame_mode,
							 IMediaMuxer muxer,
							 IMetadataEncoder meta_encoder,
							 IFrameTimestampCalculator timestamper,
							 MediaRecorderUtilListener listener) {

		this.context = Objects.requireNonNull(context);
		this.mVideoFormat = Objects.requireNonNull(videoFormat);
		// getInteger requires KEY_FRAME_RATE to be present and stored as an integer; otherwise
		// construction fails here.
		mVideoFramerate = mVideoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);

		this.key_frame_only_mode = key_frame_mode;

		this.mAudioFormat = audioFormat;
		if (audioFormat != null) {
			this.mAudioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			this.mAudioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		}
		this.muxer = Objects.requireNonNull(muxer);
		this.meta_encoder = meta_encoder;
		this.timestamper = timestamper;
		this.mCallbacks = listener;
	}

	public void configure() throws IOException {
		// A non-null video encoder marks a configured instance, so a second call fails.
		if (mVideoEncoder != null) { throw new IllegalStateException("MediaRecorderUtil has already been configured!"); }

		if (mAudioFormat != null) {
			// The audio encoder is always AAC, so the given audio format must be one an AAC
			// encoder accepts.
			mAudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}

		mVideoEncoder = MediaCodec.createEncoderByType(mVideoFormat.getString(MediaFormat.KEY_MIME));
		mVideoEncoder.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		if (meta_encoder != null) {
			MediaFormat metaFormat = meta_encoder.getMediaFormat();
			// The metadata track is added before either encoder reports a format; sensors are
			// registered only when metadata is encoded.
			track_meta = muxer.addTrack(metaFormat);
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(mSensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			mSensorManager.registerListener(mSensorEventListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	public void startRecord() throws IOException {
		if (mVideoEncoder == null) { throw new IllegalStateException("Please call configure before calling startRecord!"); }

		if (mAudioEncoder != null) {
			// Holds the AudioRecord channel mask, not a MediaFormat.
			int audioFormat = AudioFormat.CHANNEL_IN_STEREO;
			if (mAudioChannelCount == 1) {
				audioFormat = AudioFormat.CHANNEL_IN_MONO;
			}
			int minBufferSize = AudioRecord.getMinBufferSize(mAudioSampleRate, audioFormat, AudioFormat.ENCODING_PCM_16BIT);
			mAudioBuffer = new byte[4096];
			// The capture buffer is at least 4096 bytes, so it can hold one whole read of
			// mAudioBuffer.
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioSampleRate, audioFormat, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, mAudioBuffer.length));
			mAudioRecord.startRecording();
			mAudioEncoder.start();
		}

		mVideoEncoder.start();

		mRun = true;

		// with audio, the audio thread starts the video thread once its track has been added
		if(mAudioFormat != null)
			mAudioThread.start();
		else
			mVideoThread.start();
	}

	public Surface getVideoEncoderSurface() {
		// Each call creates a new input surface; MediaCodec allows this only after configure and
		// before start, so call it between configure and startRecord. It returns null before
		// configure.
		return mVideoEncoder == null ? null : mVideoEncoder.createInputSurface();
	}

	/**
	 * Returns the event nearest the target time, preferring the later one on a tie, or null for an
	 * empty queue. Example with timestamps 100, 200, 300 and target 250: 100 and 200 are passed
	 * over, then |200−250| = 50 is not less than |300−250| = 50, so 300 is returned. An event
	 * already at or past the target is returned at once, and a lone event is returned whatever its
	 * time.
	 */
	private static SensorEvent getSensorEventByTime(Queue<SensorEvent> queue, long time) {
		SensorEvent current = queue.poll();
		if (current == null) {
			return null;
		}

		SensorEvent next;
		// Each poll removes an event, so the event after a returned one is discarded too, and the
		// next call starts later in time.
		while ((next = queue.poll()) != null) {
			if (current.timestamp >= time) {
				return current;
			}
			if (next.timestamp > time) {
				// get closest sensor event to time
				return Math.abs(current.timestamp - time) < Math.abs(next.timestamp - time) ? current : next;
			}
			current = next;
		}
		// the queue is empty, return the last event
		return current;
	}

	/**
	 * These draw from the same queues as the video thread, so calling them while recording takes
	 * samples away from the metadata.
	 */
	public SensorEvent getAccelerometerEvent() {
		return getSensorEvent(mAccelerometerEventQueue);
	}

	@SuppressWarnings("unused")
    public SensorEvent getGyroscopeEvent() {
		return getSensorEvent(mGyroscopeEventQueue);
	}

	public SensorEvent getSensorEvent(Queue<SensorEvent> queue) {
		// get the sensor event closest to ~420 ms ago
		long currentTime = (SystemClock.elapsedRealtime() - 7 * 60) * 1000000; //ns
		// elapsedRealtime is in milliseconds: at 10,000 ms the target is (10,000 − 420) ×
		// 1,000,000 = 9,580,000,000 ns, matching the nanosecond unit of SensorEvent.timestamp.
		return getSensorEventByTime(queue, currentTime);
	}

	public long getFirstPTSTimeMicros() {
		return pts_first_stamp;
	}
	
	public long getFrameNumber() {
		return mFrameNumber;
	}

	/**
	 * Joins the video thread before the audio thread; joining a thread that never started returns
	 * at once. Each thread releases its own codec as it exits, and the muxer is stopped only if a
	 * frame started it.
	 */
	public void stopRecord() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		mRun = false;
		try {
			Logger.debug(logtag,"Waiting for video encoder dequeue thread to stop");
			mVideoThread.join();
			Logger.debug(logtag,"Video encoder dequeue thread stopped");

			Logger.debug(logtag,"Waiting for audio encoder dequeue thread to stop");
			mAudioThread.join();
			Logger.debug(logtag,"Audio encoder dequeue thread stopped");

			if (muxer != null && muxer.hasStarted()) {
				Logger.debug(logtag,"Waiting for muxer to stop");
				muxer.stop();
				Logger.debug(logtag,"Muxer stopped");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Frees what the threads would have freed had they run, for any thread still NEW. That covers
	 * recording that never started, or a stop before the audio format change launched the video
	 * thread. After stopRecord both threads have terminated, so nothing is released here.
	 */
	public void release() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		mRun = false;
		if (mVideoThread.getState() == Thread.State.NEW) {
			releaseCodecQuietly(mVideoEncoder);
		}
		if (mAudioThread.getState() == Thread.State.NEW) {
			releaseCodecQuietly(mAudioEncoder);
			if (mAudioRecord != null) {
				try {
					mAudioRecord.release();
				} catch (Exception ex) {
					Log.e(TAG, "Could not release the audio recorder: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * stop throws if the codec was never started; that is ignored so that release is still
	 * attempted.
	 */
	private static void releaseCodecQuietly(final MediaCodec codec) {
		if (codec == null) {
			return;
		}

		try {
			codec.stop();
		} catch (final Exception ignored) {
			// ignore
		}

		try {
			codec.release();
		} catch (final Exception ex) {
			Log.e(TAG, "Could not release a codec: " + ex.getMessage());
		}
	}

	public long getFrameOffset() {
		return mFrameOffset;
	}

	public void setFrameOffset(long frameOffset) {
		mFrameOffset = frameOffset;
	}

	/**
	 * Called on the video thread. getFrameMetadata sees the encoder's own timestamp,
	 * shouldRecordFrame receives null when no metadata was found, and onMetadata runs for every
	 * frame with the final keep decision.
	 */
	public interface MediaRecorderUtilListener {
		boolean shouldRecordFrame(FrameMetadata fmeta);
		FrameMetadata getFrameMetadata(MediaCodec.BufferInfo bufferinfo);
		void onMetadata(FrameMetadata fmeta, long originalPTS_us, AndroidInternalSensorData sensorData, boolean dropFrame);
	}
}
