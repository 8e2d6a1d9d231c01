/*
 * Holds one track's MediaFormat and forwards encoded samples straight to the platform MediaMuxer.
 * The owning AndroidMediaMuxer supplies the muxer and the real track index during start(), and
 * until then writeData throws.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.Objects;

public class AndroidMediaTrack implements IMediaTrack {

    private int trackId = -1;
    private MediaMuxer parentMuxer;
    private final MediaFormat srcFmt;

    AndroidMediaTrack(MediaFormat fmt, int trackId) {
        this.srcFmt = Objects.requireNonNull(fmt);

        this.trackId = trackId;
    }

    /**
     * Called during start with the index that MediaMuxer.addTrack returned.
     */
    void setTrackId(int iTrack) {
        this.trackId = iTrack;
    }

    void setParentMuxer(MediaMuxer muxer) {
        // Rejects a second attach, so one track cannot feed two muxers.
        if(this.parentMuxer != null)
            throw new IllegalStateException("This AndroidMediaTrack already has a parent muxer!");
        this.parentMuxer = muxer;
    }

    @Override
    public int getIndex() {
        return trackId;
    }


    @Override
    public MediaFormat getFormat() {
        return srcFmt;
    }

    @Override
    public void writeData(ByteBuffer buf, MediaCodec.BufferInfo bufInfo, long dts) {
        if(parentMuxer == null)
            throw new IllegalStateException("It seems like the AndroidMediaMuxer instance that owns this AndroidMediaTrack has not yet been started!");
        Objects.requireNonNull(buf);
        Objects.requireNonNull(bufInfo);
        // MediaMuxer reads the offset, size, flags and presentation time from bufInfo.
        parentMuxer.writeSampleData(trackId, buf, bufInfo);
    }
}
