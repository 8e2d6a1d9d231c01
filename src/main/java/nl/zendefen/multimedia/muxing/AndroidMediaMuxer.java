/*
 * Wraps Android's MediaMuxer with deferred setup: the output path, container format and tracks are
 * collected first, then start() creates the platform muxer, registers every track format in the
 * order added, and gives each track the muxer and its assigned index. After that, tracks write
 * samples directly to the shared MediaMuxer. The started and stopped flags make start and stop run
 * only once and block configuration after start.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class AndroidMediaMuxer implements IMediaMuxer {

    /**
     * Maps each container choice to the MediaMuxer.OutputFormat constant that start() passes to
     * the MediaMuxer constructor.
     */
    public enum AndroidMuxerFormat {
        ThreeGPP(MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP),
        HEIF(MediaMuxer.OutputFormat.MUXER_OUTPUT_HEIF),
        MPEG4(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
        OGG(MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG),
        WEBM(MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);

        public final int format;
        AndroidMuxerFormat(int format){
            this.format = format;
        }
    }

    private MediaMuxer muxer;
    private String dstPath;
    /**
     * MPEG-4 is used unless setOutputFormat picks another format before start.
     */
    private AndroidMuxerFormat dstFmt = AndroidMuxerFormat.MPEG4;
    private boolean started = false;
    private boolean stopped = false;

    private ArrayList<AndroidMediaTrack> tracks = new ArrayList<>();

    @Override
    public void start() throws IOException {
        // A second call returns without effect, so tracks are never registered twice or handed the
        // muxer twice, which setParentMuxer would reject.
        if(started) return;
        if(dstPath == null || dstPath.isEmpty()) throw new IllegalStateException("A video output path must be set on the AndroidMediaMuxer BEFORE calling start!");

        //create muxer
        muxer = new MediaMuxer(dstPath, dstFmt.format);

        //iterate trackparts, add them to muxer
        for(AndroidMediaTrack track: tracks){
            // Tracks have to be added before muxer.start(). The index returned here, not the list
            // position, is what writeSampleData needs.
            int iTrack = muxer.addTrack(track.getFormat());
            track.setParentMuxer(muxer); //give write access to muxer
            track.setTrackId(iTrack); //muxer determines track index
        }

        //finally, start the muxer
        muxer.start();
        started = true;
    }

    @Override
    public void stop() {

        //if the muxer was never started but signalled stop, we try to release it anyway...
        if(stopped) return;
        // When start never ran, muxer may still be null, and any exception from release is
        // dropped. The stopped flag is set either way, so later calls return early.
        if(!started){
            try{ muxer.release(); }catch(Exception e){}
            stopped = true;
            return;
        }

        // The muxer is stopped before it is released. Release still runs and the stopped flag is
        // still set if stop throws; the exception then reaches the caller.
        try {
            muxer.stop();
        } finally {
            muxer.release();
            stopped = true;
        }
    }

    @Override
    public boolean hasStarted() { return started; }

    @Override
    public boolean hasFinalized() {
        return stopped;
    }

    @Override
    public boolean isAggregator() {
        return false;
    }

    @Override
    public String getOutputPath() {

        return dstPath;
    }

    @Override
    public void setOutputPath(String dstPath) {
        Objects.requireNonNull(dstPath);
        if(started)
            throw new IllegalStateException("Output path may only be set BEFORE the mediamuxer is started!");
        this.dstPath = dstPath;
    }

    AndroidMuxerFormat getOutputFormat() { return this.dstFmt; }

    void setOutputFormat(AndroidMuxerFormat dstFmt){
        if(this.started) throw new IllegalStateException("The output format may not be changed after the muxer has started!");
        this.dstFmt = dstFmt;
    }

    @Override
    public IMediaTrack[] getTracks() {
        IMediaTrack[] iTracks = new IMediaTrack[tracks.size()];
        // Fills a fresh array, so callers cannot add or remove entries in the internal list.
        tracks.toArray(iTracks);
        return iTracks;
    }

    @Override
    public IMediaTrack addTrack(MediaFormat fmt) {

        Objects.requireNonNull(fmt, "MediaFormat instance is required for adding tracks!");
        if(started) throw new IllegalStateException("Tracks may only be added to the AndroidMediaMuxer before it has been started!");

        // The list position serves as a provisional index until start() replaces it with the one
        // MediaMuxer assigns.
        AndroidMediaTrack track = new AndroidMediaTrack(fmt, tracks.size());
        tracks.add(track);
        return track;
    }

    @Override
    public String getOutputExtension() {

        String ext;
        // Example: WEBM yields "webm", with no leading dot.
        switch(dstFmt) {
            case HEIF:    ext = "heif"; break;
            case OGG:     ext = "ogg";  break;
            case MPEG4:   ext = "mp4";  break;
            case ThreeGPP:ext = "3gpp"; break;
            case WEBM:    ext = "webm"; break;
            default:
                throw new RuntimeException("Invalid muxer type!");
        }
        return ext;
    }
}
