/*
 * A PTZ node's default speed as it is written in a worker's configuration file: optional x, y and
 * zoom speeds. toProtocolMessage carries over only the axes the file sets.
 */
package nl.zendefen.mms.configuration;

import nl.zendefen.core.utils.json.SerializableBase;

public class PTZSpeed extends SerializableBase {
    private Double x;
    private Double y;
    private Double zoom;

    /**
     * Converts this speed to its protocol form, leaving unset axes unset.
     */
    public nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed toProtocolMessage() {
        var speed = new nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed();
        if (x != null)
            speed.setX(x);
        if (y != null)
            speed.setY(y);
        if (zoom != null)
            speed.setZoom(zoom);
        return speed;
    }
}
