/*
 * The host's H.264 encoder, what the device's hardware encoder gives: Robolectric's MediaCodec has no input surface,
 * so this shadow (registered in robolectric.properties, Robolectric's own MediaCodec shadow otherwise) gives an encoder
 * one. Each frame posted into that surface comes out as an access unit stamped, as the device's surface frames are,
 * with the monotonic clock at its arrival in microseconds: always the same 16x16 IDR picture (made once with x264),
 * padded with filler data to the configured bit rate, with its SPS and PPS as csd-0 and csd-1 of the output format.
 * An encoder with a callback (asynchronous mode) takes the input buffers offered through it for the surface's frames.
 */
package nl.zendefen.smartpano.launch;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(MediaCodec.class)
public class HostVideoEncoder extends ShadowMediaCodec {
    static final byte[] SPS = HexFormat.of().parseHex("000000016742c00addec0440000003004000000c03c489e0");
    static final byte[] PPS = HexFormat.of().parseHex("0000000168ce0f2c80");
    static final byte[] IDR = HexFormat.of().parseHex("0000000165888404bc462800096f47000121e8e000236780");
    static final byte[] FILLER = HexFormat.of().parseHex("000000010c");
    static final int BUFFER_SIZE = 1 << 19;

    @RealObject private MediaCodec codec;
    private HandlerThread frames;
    private int frameBytes;
    private BlockingQueue<Integer> offered; // asynchronous mode: the input buffers the callback offered

    /** Robolectric forgets its codecs after each run: the host registers the encoder for each. */
    public static void install() {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        }));
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        frameBytes = Math.min(BUFFER_SIZE, format.getInteger(MediaFormat.KEY_BIT_RATE, 0) / 8
                / Math.max(1, format.getNumber(MediaFormat.KEY_FRAME_RATE, 1).intValue()));
        frames = new HandlerThread("host video encoder");
        frames.start();
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setOnFrameAvailableListener(t -> encode(System.nanoTime() / 1000), new Handler(frames.getLooper()));
        return new Surface(texture);
    }

    /**
     * With an input surface the app gets no input buffers: the callback's go to the surface's frames. Robolectric's
     * output format of an asynchronous codec has its own csd; the encoder's are its SPS and PPS.
     */
    @Implementation
    protected void setCallback(MediaCodec.Callback callback, Handler handler) {
        offered = callback == null ? null : new LinkedBlockingQueue<>();
        Reflector.reflector(Callbacks.class, codec).setCallback(callback == null ? null : new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec c, int index) {
                offered.add(index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec c, int index, MediaCodec.BufferInfo info) {
                callback.onOutputBufferAvailable(c, index, info);
            }

            @Override
            public void onError(MediaCodec c, MediaCodec.CodecException e) {
                callback.onError(c, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec c, MediaFormat format) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                callback.onOutputFormatChanged(c, format);
            }
        }, handler);
    }

    @ForType(MediaCodec.class)
    interface Callbacks {
        @Direct
        void setCallback(MediaCodec.Callback callback, Handler handler);
    }

    /** A frame for which the encoder has no free buffer is dropped. */
    private void encode(long ptsUs) {
        try {
            int index = offered == null ? codec.dequeueInputBuffer(0) : offered.isEmpty() ? -1 : offered.poll();
            if (index < 0) return;
            ByteBuffer in = codec.getInputBuffer(index).put(IDR);
            if (frameBytes - in.position() > FILLER.length + 1) {
                in.put(FILLER);
                while (in.position() < frameBytes - 1) in.put((byte) 0xff);
                in.put((byte) 0x80);
            }
            codec.queueInputBuffer(index, 0, in.position(), ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        } catch (IllegalStateException stopped) {
            // the codec was stopped while the frame arrived
        }
    }

    @Implementation
    protected void native_release() {
        if (frames != null) frames.quitSafely();
    }
}
