/*
 * Holds where output goes as a type plus a target string, with a UDP broadcast flag that defaults
 * to true. It can be filled through the no-argument constructor and setters, or built directly
 * with a type and target. isComplete is the check OutputFactory makes before building a stream.
 */
package nl.zendefen.core.io.ioal;

import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;

/**
 * A class containing information about where to output data (method & target)
 */
public class OutputOptions extends SerializableBase {
    public enum OutputType {
        FilePath,
        FileDescriptor,
        TcpListen,
        TcpConnect,
        Udp;

        /**
         * Returns true for every type, so each output kind requires a target.
         */
        public boolean needsTarget() {
            return true;
        }

        public boolean isNetworkEndpoint() {
            switch (this) {
                case TcpConnect:
                case Udp:
                case TcpListen:
                    return true;
                case FileDescriptor:
                case FilePath:
                default:
                    return false;
            }
        }
    }

    private Boolean udp_broadcast_enable = true;
    private OutputType type;
    private String target;

    public OutputOptions() {}

    public OutputOptions(OutputType type, String target) {
        this.type = Objects.requireNonNull(type);
        if (type.needsTarget()) {
            // Since every type needs a target, a null target is rejected here, though an empty
            // string passes and leaves the options incomplete.
            Objects.requireNonNull(target);
        }
        this.target = target;
    }

    public OutputType getType() {
        return type;
    }

    public void setType(OutputType type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }
    public boolean getEnableUdpBroadcasts() { return this.udp_broadcast_enable; }
    public void setEnableUdpBroadcasts(boolean enable) {
        this.udp_broadcast_enable = enable;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isComplete() {
        return type != null && (!type.needsTarget() || (target != null && !target.isEmpty()));
    }

    @Override
    public String toString() {
        // FilePath with target /tmp/log gives "FilePath output: /tmp/log", and a missing type and
        // target give "Unknown output: ".
        String result = (type != null ? type.toString() : "Unknown") + " output: ";
        if (target != null) result += target;
        return result;
    }
}
