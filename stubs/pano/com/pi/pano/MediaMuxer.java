// Stand-in for the camera SDK's muxer (com.pi.pano.MediaMuxer): the same shape as android.media.MediaMuxer,
// to which it hands on.
package com.pi.pano;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxer {
    private final android.media.MediaMuxer muxer;

    public MediaMuxer(String path, int format) throws IOException {
        muxer = new android.media.MediaMuxer(path, format);
    }

    public int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    public void start() {
        muxer.start();
    }

    public void stop() {
        muxer.stop();
    }

    public void release() {
        muxer.release();
    }

    public void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, data, info);
    }
}
