package nl.zendefen.video.enums;

import java.util.Objects;

/**
 * Enumeration to specify a streaming protocol. Every protocol has a name
 * and a full name (useable for presentation to a user).
 *
 */
public enum StreamProtocol {

    RTSP("", "Real Time Streaming Protocol"),
    RTMP("", "Real Time Messaging Protocol"),
    RTP("", "Real Time Protocol"),
    SRT("", "Secure Reliable Transport"),
    WEBRTC("webrtc", ""),
    MPEGTS("mpegts", "MPEG Transport Stream over UDP or TCP");

    public final String name;
    public final String displayName;

    private StreamProtocol(String name, String displayName) {
        this.name = Objects.requireNonNull(name);
        this.displayName = Objects.requireNonNull(displayName);
    }


}
