/*
 * Holds one track's format and, once its owning muxer has started, that muxer and the track index
 * used to forward encoded samples to it.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pi.pano.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.Objects;

public class PilotMediaTrack implements IMediaTrack {

    private final MediaFormat srcFmt;
    private int trackId = -1;

    private MediaMuxer parentMuxer;

    PilotMediaTrack(MediaFormat format, int trackId) {
        this.srcFmt = Objects.requireNonNull(format);
        this.trackId = trackId;
    }

    void setTrackId(int id) {
        this.trackId = id;
    }

    /**
     * A track can be bound to a muxer only once; a second call throws, which ties each track to a
     * single started muxer.
     */
    void setParentMuxer(MediaMuxer muxer) {
        if(parentMuxer != null)
            throw new IllegalStateException("This AndroidMediaTrack already has a parent muxer!");

        this.parentMuxer = muxer;
    }

    public int getIndex() {
        return trackId;
    }

    public MediaFormat getFormat() {
        return srcFmt;
    }

    /**
     * A write requires a bound muxer, so any call before the owning muxer's start fails with
     * IllegalStateException.
     */
    public void writeData(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo, long ptsMicros) {
        if(parentMuxer == null)
            throw new IllegalStateException("It seems like the AndroidMediaMuxer instance that owns this AndroidMediaTrack has not yet been started!");

        Objects.requireNonNull(encodedData);
        Objects.requireNonNull(bufferInfo);

        // The sample goes to the muxer under the index assigned at start, with the timing carried
        // in bufferInfo.
        parentMuxer.writeSampleData(trackId, encodedData, bufferInfo);
    }
}
