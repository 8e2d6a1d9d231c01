/*
 * The host's MP4 muxer, what the device's android.media.MediaMuxer gives: Robolectric's own only writes the samples
 * one after another, so this shadow (registered in robolectric.properties) writes a real MP4 through libavformat,
 * by the one binding to it in this JVM, the muxer of the native stand-in (FFMPEGMediaMuxer). As Android's, it starts
 * the file's time at its first sample.
 */
package nl.zendefen.smartpano.launch;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer;
import nl.zendefen.multimedia.muxing.IMediaTrack;
import nl.zendefen.multimedia.muxing.MuxerType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class HostMediaMuxer {
    private final FFMPEGMediaMuxer muxer = new FFMPEGMediaMuxer();
    private final List<IMediaTrack> tracks = new ArrayList<>();
    private long startUs = -1;

    /** The output format is MP4, the one the callers ask for. */
    @Implementation
    protected void __constructor__(String path, int format) {
        muxer.setMuxerType(MuxerType.MPEG4);
        muxer.setOutputPath(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(muxer.addTrack(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        muxer.start();
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (startUs < 0) startUs = info.presentationTimeUs;
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        sample.set(info.offset, info.size, info.presentationTimeUs - startUs, info.flags);
        tracks.get(track).writeData(data, sample, -1);
    }

    @Implementation
    protected void stop() {
        muxer.stop();
    }

    @Implementation
    protected void release() {
    }
}
