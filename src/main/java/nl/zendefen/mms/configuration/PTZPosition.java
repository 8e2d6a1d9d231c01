/*
 * A PTZ node's initial position as it is written in a worker's configuration file: optional x and
 * y in degrees and an optional zoom offset. An axis left out of the file reads as 0.
 */
package nl.zendefen.mms.configuration;

import nl.zendefen.core.utils.json.SerializableBase;

public class PTZPosition extends SerializableBase {
    private Double x;
    private Double y;
    private Double zoom;

    public double getX() {
        return x == null ? 0 : x;
    }

    public double getY() {
        return y == null ? 0 : y;
    }

    public double getZoom() {
        return zoom == null ? 0 : zoom;
    }
}
