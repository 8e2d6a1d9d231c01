/*
 * Muxer that goes through the full IMediaMuxer life cycle but writes nothing. It only records the
 * output path, the track formats and a strict started/stopped state. start works once on a fresh
 * instance and stop only after start; otherwise each throws IllegalStateException. Tracks and the
 * path can be set at any time, since neither call checks the state.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.Objects;

public class NullMuxer implements IMediaMuxer {

    private NullMuxerTrack[] mediaTracks = new NullMuxerTrack[]{};
    private String outputPath;

    private boolean started = false;
    private boolean stopped = false;

    private void assertUninitialized() {
        if(started || stopped) throw new IllegalStateException("This muxer has already been started or has already been stopped!");
    }

    private void assertStarted() {
        if(!started) throw new IllegalStateException("This muxer has not yet been started!");
        if(stopped) throw new IllegalStateException("This muxer has already been stopped!");
    }

    @Override
    public void start() throws IOException {
        assertUninitialized();
        started = true;
    }

    @Override
    public void stop(){
        assertStarted();
        stopped = true;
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
        return outputPath;
    }

    @Override
    public String getOutputExtension(){
        // Takes the extension from the path itself, keeping the dot: "out/clip.mp4" gives ".mp4",
        // and a null or dotless path gives an empty string.
        String ext = "";
        if(outputPath != null && outputPath.lastIndexOf('.') > outputPath.lastIndexOf('/')) {
            ext = outputPath.substring(outputPath.lastIndexOf('.'));
        }
        return ext;
    }

    @Override
    public void setOutputPath(String dstPath) {
        this.outputPath = Objects.requireNonNull(dstPath);
    }

    @Override
    public IMediaTrack[] getTracks() {

        // Hands back a copy of the internal array.
        IMediaTrack iTracks[] = new IMediaTrack[mediaTracks.length];
        System.arraycopy(mediaTracks, 0, iTracks, 0, mediaTracks.length);
        return iTracks;
    }

    @Override
    public IMediaTrack addTrack(MediaFormat fmt) {
        // The index is the track count before this call, so tracks are numbered in the order they
        // are added.
        NullMuxerTrack track = new NullMuxerTrack(Objects.requireNonNull(fmt), this.mediaTracks.length);

        NullMuxerTrack newTracks[] = new NullMuxerTrack[mediaTracks.length+1];
        System.arraycopy(mediaTracks, 0, newTracks, 0, mediaTracks.length);
        newTracks[mediaTracks.length] = track;
        mediaTracks = newTracks;

        return track;
    }
}
