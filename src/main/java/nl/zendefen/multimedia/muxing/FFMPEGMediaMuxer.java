/*
 * Java front for a native muxer loaded from the SmdMuxing library. The Java side only collects
 * configuration (output path, container type, I/O buffer size, direct mode, interleaving, tracks
 * and callbacks), while start, stop and the sample write path are native. Configuration setters
 * throw once the muxer has started or stopped. Tracks created by addTrack hold this muxer and push
 * their data through the package-private writeTrackData.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;

import java.util.Objects;

import nl.zendefen.core.io.core.enums.SeekDirection;

public class FFMPEGMediaMuxer implements IMediaMuxer {

    /**
     * Callback set registered through setCallbacks. Its methods hand over muxed bytes, seek with a
     * SeekDirection and flush.
     */
    public interface IFFMPEGMuxerCallbacks {
        /**
         * Called by the muxer when new data has been written into the mux pipeline.
         */
        int onMuxedData(byte[] buf);
        long seek(long offset, SeekDirection whence);
        void flush();
    }

    /**
     * Defaults to 4096. setInternalBufferSize rejects zero or negative sizes.
     */
    private long avioBufferSize = 4096;
    private boolean avioDirectMode = false;
    private boolean packetInterleave = false;
    private long muxInstance = 0;
    private boolean has_started = false;
    private boolean has_stopped = false;
    private String dstPath;
    private MuxerType muxerType = MuxerType.MPEG4;
    private FFMPEGMediaTrack[] tracks = new FFMPEGMediaTrack[]{};

    private IFFMPEGMuxerCallbacks callbacks = null;

    /**
     * Used by addTrack and the configuration setters. It checks both flags, so configuration stays
     * locked even after stop.
     */
    private void assertMayConfigure(){
        if(has_started || has_stopped)
            throw new IllegalStateException("This muxer has already been started and therefore may not be configured!");
    }

    @Override
    public boolean hasStarted() { return has_started; }

    @Override
    public boolean hasFinalized() {
        return has_stopped;
    }

    @Override
    public boolean isAggregator() {
        return false;
    }
    @Override
    public IMediaTrack[] getTracks() {

        IMediaTrack[] iTracks = new IMediaTrack[tracks.length];
        // Returns a copy, so callers cannot replace entries of the internal array.
        System.arraycopy(tracks, 0, iTracks, 0, iTracks.length);
        return iTracks;
    }

    @Override
    public String getOutputExtension() {
        return muxerType.getOutputExtension();
    }

    @Override
    public IMediaTrack addTrack(MediaFormat fmt) {

        assertMayConfigure();

        // The index is the array length before growth, so tracks are numbered 0, 1, 2 in the order
        // they are added.
        FFMPEGMediaTrack track = new FFMPEGMediaTrack(this, fmt, tracks.length);

        FFMPEGMediaTrack[] newTracksArray = new FFMPEGMediaTrack[tracks.length+1];
        System.arraycopy(tracks, 0, newTracksArray, 0, tracks.length);
        newTracksArray[newTracksArray.length-1] = track;
        tracks = newTracksArray;

        return track;
    }

    @Override
    public void setOutputPath(String dstPath) {
        assertMayConfigure();
        this.dstPath = Objects.requireNonNull(dstPath);
    }

    @Override
    public String getOutputPath() {
        return dstPath;
    }

    public MuxerType getMuxerType(){
        return this.muxerType;
    }

    public void setMuxerType(MuxerType muxerType) {
        assertMayConfigure();
        this.muxerType = muxerType;
    }

    public static native String[] enumProtocols(boolean input);

    /**
     * Unlike the other setters, this one does not check the started or stopped state.
     */
    public void setCallbacks(IFFMPEGMuxerCallbacks cb){
        this.callbacks = cb;
    }

    @Override
    public native void start();
    native void writeTrackData(int trackIndex, byte[] data, long pts, long dts);
    @Override
    public native void stop();

    public long getInternalBufferSize() {
        return avioBufferSize;
    }
    public void setInternalBufferSize(long avioBufferSize) {
        assertMayConfigure();
        if(avioBufferSize <= 0) throw new IllegalArgumentException("Buffersize must be greater than zero!");
        this.avioBufferSize = avioBufferSize;
    }

    public boolean getUseDirectMode() {
        return avioDirectMode;
    }
    public void setUseDirectMode(boolean useDirectMode) {
        assertMayConfigure();
        this.avioDirectMode = useDirectMode;
    }

    public boolean getWritePacketsInterleaved() {
        return packetInterleave;
    }
    public void setWritePacketsInterleaved(boolean writePacketsInterleaved) {
        assertMayConfigure();
        this.packetInterleave = writePacketsInterleaved;
    }

    private static native void nativeInit();

    static {
        System.loadLibrary("SmdMuxing");
        nativeInit();
    }
}
