/*
 * Maps Android MediaCodec encoder bitrate-mode constants to enum constants and back, with lookups
 * by short name or by Android id; both lookups scan values() in declaration order and throw on no
 * match.
 */
package nl.zendefen.video.enums;

import android.media.MediaCodecInfo;

import java.util.Objects;

/**
 * Bitrate modes.
 *
 */
public enum BitrateMode {

    ConstantBitrate("", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR),
    ConstantBitrateFrameDrops("", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD),
    ConstantQuality("", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ),
    VariableBitrate("", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

    public final String short_name;
    public final int amc_id;

    private BitrateMode(String short_name, int id) {
        this.short_name = Objects.requireNonNull(short_name);
        this.amc_id = id;
    }

    /**
     * A null name returns null rather than throwing, and the match ignores case.
     */
    public static BitrateMode fromShortName(String short_name) {
        if(short_name == null) return null;
        for(BitrateMode x: BitrateMode.values()) {
            if(x.short_name.equalsIgnoreCase(short_name)) return x;
        }
        throw new IllegalArgumentException("Illegal BitrateMode enumerant: " + short_name);
    }

    /**
     * Ids that no constant carries, such as a mode this enum omits, throw
     * IllegalArgumentException.
     */
    public static BitrateMode fromAndroidId(int id) {
        for (BitrateMode x: BitrateMode.values()) {
            if(x.amc_id == id) return x;

        }
        throw new IllegalArgumentException("Illegal android bitrate mode id: " + id);
    }
}
