/*
 * Common life cycle for muxer back ends: set the output path and add tracks, start, write through
 * the returned tracks, then stop.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaFormat;

import java.io.IOException;

public interface  IMediaMuxer {

    public boolean hasStarted();
    public boolean hasFinalized();
    public boolean isAggregator();
    public String getOutputPath();
    public void setOutputPath(String dstPath);

    public IMediaTrack[] getTracks();
    public IMediaTrack addTrack(MediaFormat fmt);

    public String getOutputExtension();

    public void start() throws IOException;
    public void stop();
}
