// Stand-in for the camera SDK's entry point (com.pi.pano.PilotSDK). In place of the lenses and the
// stitcher it puts a CameraSurfaceView into the preview container, reports onPanoCreate, and runs
// a frame loop at the camera mode's rate on its own thread: each frame is reported to the listener
// and then drawn into the encoder surfaces set for live and for video. Its lenses report the sync
// that the host's `lenses` command sets (lensSpreadNs, 0 is in sync).
package com.pi.pano;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

public class PilotSDK {
    private static final String TAG = "PilotSDK";
    private static final int LENS_COUNT = 2;

    private static volatile PilotSDK instance;

    // camera mode and settings as last set
    private static volatile int fps = 24;
    static volatile int previewMode;
    static volatile int exposureCompensation;
    static volatile int iso;
    static volatile String whiteBalance = "auto";
    static volatile float stitchingDistance;
    static volatile float stitchingDistanceMax;
    static volatile boolean autoWhiteBalanceLock;
    /** The spread of the lenses' capture times that each frame reports, as the host sets it; 0 is in sync. */
    public static volatile long lensSpreadNs;

    // encoder surfaces; a frame is drawn into them under this lock, so a setter returns only
    // after any frame into the previous surface is done
    private static final Object surfaceLock = new Object();
    private static Surface liveSurface;
    private static Surface videoSurface;
    private static long videoFrames;
    private static final Set<Surface> refusing = Collections.newSetFromMap(new WeakHashMap<>());

    private final PanoSDKListener listener;
    private final CameraSurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private volatile boolean paused;
    private Thread frameLoop;
    private volatile int measuredFps;

    public PilotSDK(ViewGroup parent, PanoSDKListener listener) {
        this.listener = listener;
        view = new CameraSurfaceView(parent.getContext());
        view.setOnClickListener(v -> listener.onSingleTap());
        parent.addView(view);
        instance = this;
        main.post(() -> {
            listener.onPanoCreate();
            if (!paused) {
                startFrames();
            }
        });
    }

    public static PilotSDK getInstance() {
        return instance;
    }

    public CameraSurfaceView getCameraSurfaceView() {
        return view;
    }

    public void onPause() {
        paused = true;
        stopFrames();
    }

    /** Takes up the (new) preview container and runs the frames again. */
    public void reInit(ViewGroup parent) {
        if (view.getParent() != parent) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            parent.addView(view);
        }
        paused = false;
        startFrames();
    }

    public void destroy() {
        onPause();
    }

    /** Switches to the mode {width, height, fps} and answers on the main looper. */
    public static void changeCameraResolution(int[] triplet, ChangeResolutionListener l) {
        fps = triplet[2];
        new Handler(Looper.getMainLooper()).post(() -> l.onChangeResolution(triplet[0], triplet[1]));
    }

    /** Frames counted over the last second, for each lens. */
    public static int[] getCameraFps() {
        PilotSDK sdk = instance;
        if (sdk == null) {
            return null;
        }
        int[] perLens = new int[LENS_COUNT];
        Arrays.fill(perLens, sdk.measuredFps);
        return perLens;
    }

    public static void setPreviewMode(int mode, float rotation, boolean animate) {
        previewMode = mode;
    }

    /** No preview callback can be registered with this stand-in, so there is none to remove. */
    public static void removePreviewCallBack() {
    }

    public static void setExposureCompensation(int value) {
        exposureCompensation = value;
    }

    public static void setISO(int value) {
        iso = value;
    }

    public static void setWhiteBalance(String value) {
        whiteBalance = value;
    }

    public static void setStitchingDistance(float distance, float max) {
        stitchingDistance = distance;
        stitchingDistanceMax = max;
    }

    public static void setAutoWhiteBalanceLock(boolean lock) {
        autoWhiteBalanceLock = lock;
    }

    public static void setEncodeInputSurfaceForLive(Surface surface) {
        synchronized (surfaceLock) {
            liveSurface = surface;
        }
    }

    public static void setEncodeInputSurfaceForVideo(Surface surface) {
        synchronized (surfaceLock) {
            videoSurface = surface;
            videoFrames = 0;
        }
    }

    private synchronized void startFrames() {
        if (frameLoop == null) {
            frameLoop = new Thread(this::runFrames, "PilotSDK frames");
            frameLoop.setDaemon(true);
            frameLoop.start();
        }
    }

    /** Returns once the frame loop has ended (or after a second). */
    private void stopFrames() {
        Thread loop;
        synchronized (this) {
            loop = frameLoop;
            frameLoop = null;
        }
        if (loop != null && loop != Thread.currentThread()) {
            LockSupport.unpark(loop);
            try {
                loop.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized boolean isFrameLoop() {
        return frameLoop == Thread.currentThread();
    }

    private void runFrames() {
        long next = System.nanoTime();
        long second = next;
        long frame = 0;
        int count = 0;
        while (isFrameLoop()) {
            long now = System.nanoTime();
            if (now < next) {
                LockSupport.parkNanos(next - now);
                continue;
            }
            long period = 1_000_000_000L / fps;
            // a frame late by more than a period moves the schedule rather than bunching the next
            next = next + period < now ? now + period : next + period;
            if (now - second >= 1_000_000_000L) {
                measuredFps = count;
                count = 0;
                second += 1_000_000_000L;
            }
            count++;
            PiPano.UpdateFrameEvent event = new PiPano.UpdateFrameEvent();
            event.timestamp_ns = now;
            event.timestamp_ms = now / 1_000_000L;
            event.lens_spread_ns = lensSpreadNs;
            listener.onPiPanoEncoderSurfaceUpdate(event, true);
            synchronized (surfaceLock) {
                if (liveSurface != null) {
                    draw(liveSurface, frame);
                }
                // memomotion: only every ratio-th frame goes into the video
                if (videoSurface != null && videoFrames++ % Math.max(1, PiPano.memomotionRatio) == 0) {
                    draw(videoSurface, frame);
                }
            }
            frame++;
        }
    }

    /** An equirectangular test picture: sky, ground, and a meridian turning with the frames. */
    private void draw(Surface surface, long frame) {
        try {
            Canvas canvas = surface.lockCanvas(null);
            try {
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                canvas.drawColor(Color.rgb(120, 170, 225));
                paint.setColor(Color.rgb(90, 120, 60));
                canvas.drawRect(0, height / 2f, width, height, paint);
                paint.setColor(Color.WHITE);
                float x = frame * 8f % Math.max(width, 1);
                canvas.drawRect(x, 0, x + 4, height, paint);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException e) {
            // the surface's owner (the host's encoder or reader) decides what it accepts
            if (refusing.add(surface)) {
                Log.w(TAG, "surface takes no canvas frames: " + e);
            }
        }
    }
}
