/*
 * Java front for a native pipeline from the SmdMuxing library, and the only muxer here that
 * reports itself as an aggregator. Java holds the output path, the container type (MPEG-TS unless
 * changed) and the track list, while start, stop, setup and cleanup are native. Configuration
 * calls throw once the muxer has started or stopped. Its tracks hold no reference to this muxer
 * and send data through their own native method.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;

import java.util.Objects;

public class GStreamerMediaMuxer implements IMediaMuxer {

    private long muxPipeline = 0;
    private boolean has_started = false;
    private boolean has_stopped = false;
    private String dstPath;
    private MuxerType muxerType = MuxerType.MPEGTS;
    private GStreamerMediaTrack tracks[] = new GStreamerMediaTrack[]{};

    private void assertMayConfigure(){
        if(has_started || has_stopped)
            throw new IllegalStateException("This muxer has already been started and may therefore not be reconfigured!");
    }

    @Override
    public boolean hasStarted() { return has_started; }

    @Override
    public boolean hasFinalized() {
        return has_stopped;
    }

    @Override
    public boolean isAggregator() {
        return true;
    }

    @Override
    public String getOutputPath() {
        return dstPath;
    }

    @Override
    public void setOutputPath(String dstPath) {
        assertMayConfigure();
        this.dstPath = Objects.requireNonNull(dstPath);
    }

    @Override
    public IMediaTrack[] getTracks() {
        IMediaTrack[] iTracks = new IMediaTrack[tracks.length];
        System.arraycopy(tracks, 0, iTracks, 0, iTracks.length);
        return iTracks;
    }

    @Override
    public IMediaTrack addTrack(MediaFormat fmt) {

        assertMayConfigure();

        // Indices follow the order of addition, because the new track gets the array length before
        // growth.
        GStreamerMediaTrack track = new GStreamerMediaTrack(fmt, tracks.length);

        GStreamerMediaTrack[] newTracksArray = new GStreamerMediaTrack[tracks.length+1];
        System.arraycopy(tracks, 0, newTracksArray, 0, tracks.length);
        newTracksArray[newTracksArray.length-1] = track;
        tracks = newTracksArray;

        return track;
    }

    @Override
    public String getOutputExtension() {
        return muxerType.getOutputExtension();
    }

    public MuxerType getMuxerType(){
        return this.muxerType;
    }

    public void setMuxerType(MuxerType type) {
        assertMayConfigure();
        this.muxerType = type;
    }

    static {
        System.loadLibrary("SmdMuxing");
        nativeInit();
    }

    @Override
    public native void start();
    @Override
    public native void stop();
    private static native void nativeInit();
    /**
     * Public and static, so it can be called without an instance.
     */
    public static native void nativeCleanup();

}
