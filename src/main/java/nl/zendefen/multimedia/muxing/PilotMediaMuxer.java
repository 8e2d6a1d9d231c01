/*
 * Collects track formats, then on start creates a com.pi.pano MediaMuxer on the output path,
 * registers each track with it and starts it; after that, tracks write their samples to that muxer
 * directly. The output path, format and tracks can only be changed before start. Start and stop
 * each take effect once, guarded by the started and stopped flags. A track's index is provisional
 * until start replaces it with the index the muxer returns.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;

import com.pi.pano.MediaMuxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class PilotMediaMuxer implements IMediaMuxer {

    private String dstPath;
    private MediaMuxer muxer;

    private PanoMuxerFormat dstFmt = PanoMuxerFormat.MPEG4;
    private boolean started = false;
    private boolean stopped = false;
    private ArrayList<PilotMediaTrack> tracks = new ArrayList<PilotMediaTrack>();

    public void start() throws IOException {
        if(started)
            return;

        else if(dstPath == null || dstPath.isEmpty())
            throw new IllegalStateException("A video output path must be set on the AndroidMediaMuxer BEFORE calling start!");

        // The enum's int code is what the muxer receives as its output format.
        muxer = new MediaMuxer(dstPath, dstFmt.format);

        // Tracks are registered in the order they were added, and each is bound to this muxer so
        // that its writeData can reach it.
        for (PilotMediaTrack track : tracks) {
            int trackIndex = muxer.addTrack(track.getFormat());
            track.setParentMuxer(muxer);
            track.setTrackId(trackIndex);
        }

        // The started flag is set only after muxer.start returns, so if that call throws,
        // hasStarted still reports false.
        muxer.start();
        started = true;
    }

    public void stop() {
        if(stopped)
            return;
        else if(!started) {
            try {
                muxer.release();
            } catch (Exception e) {
                /* ignore */
            }

            stopped = true;
            return;
        }

        // Release and the stopped flag run even if stop throws, so a failed stop is not attempted
        // again.
        try {
            muxer.stop();
        } finally {
            muxer.release();
            stopped = true;
        }
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean hasFinalized() {
        return stopped;
    }

    public String getOutputPath() {
        return dstPath;
    }

    public void setOutputPath(String path) {
        Objects.requireNonNull(path);

        if(started)
            throw new IllegalStateException("Output path may only be set BEFORE the mediamuxer is started!");

        this.dstPath = path;
    }

    PanoMuxerFormat getOutputFormat() {
        return dstFmt;
    }

    void setOutputFormat(PanoMuxerFormat fmt) {
        if(started)
            throw new IllegalStateException("The output format may not be changed after the muxer has started!");

        this.dstFmt = fmt;
    }

    public IMediaTrack[] getTracks() {
        IMediaTrack[] confirmedTracks = new IMediaTrack[tracks.size()];
        tracks.toArray(confirmedTracks);
        return confirmedTracks;
    }

    public IMediaTrack addTrack(MediaFormat format) {
        Objects.requireNonNull(format, "MediaFormat instance is required for adding tracks!");
        if(started)
            throw new IllegalStateException("Tracks may only be added to the AndroidMediaMuxer before it has been started!");

        // The list size serves as a placeholder index until start overwrites it; for example, the
        // second track added holds 1 until then.
        PilotMediaTrack track = new PilotMediaTrack(format, tracks.size());
        tracks.add(track);
        return track;
    }

    public String getOutputExtension() {
        switch(dstFmt) {
            case MPEG4: return "mp4";
            case WEBM: return "webm";
            case ThreeGPP: return "3gpp";
            default: throw new RuntimeException("Invalid muxer type!");
        }
    }

    public boolean isAggregator() {
        return false;
    }

    public enum PanoMuxerFormat {
        ThreeGPP(2),

        MPEG4(0),

        WEBM(1);

        public final int format;
        PanoMuxerFormat(int format) {
            this.format = format;
        }
    }
}
