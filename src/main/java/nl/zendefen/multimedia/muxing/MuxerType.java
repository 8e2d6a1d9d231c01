/*
 * Container choices for the native muxers, each with the integer code that fromValue matches and a
 * file extension given without a dot.
 */
package nl.zendefen.multimedia.muxing;

public enum MuxerType {
    MPEGTS(0),
    MPEG4(1),
    MATROSKA(2);

    public final int value;

    MuxerType(int value) {
        this.value = value;
    }

    /**
     * Linear search: fromValue(2) gives MATROSKA, and an unknown code such as 5 throws
     * IllegalArgumentException.
     */
    public static MuxerType fromValue(int value){

        for (MuxerType type : MuxerType.values()) {
            if(type.value == value)
                return type;
        }

        throw new IllegalArgumentException("Invalid muxer type value!");
    }

    public String getOutputExtension() {
        switch(this){
            case MPEGTS:   return "ts";
            case MPEG4:    return "mp4";
            case MATROSKA: return "mkv";
            default:
                throw new IllegalArgumentException("Invalid MuxerType!");
        }
    }
}
