/*
 * Map-backed parameters for continuous PTZ movement of a node at a given speed. The public
 * constructor stores a copy of the speed's axes. fromMap wraps a given map by reference. getSpeed
 * builds a new wrapper over the nested map on each call.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MoveContinuousParameters {
    public static final String KEY_NODE = "node";
    public static final String KEY_SPEED = "speed";

    private Map<String, Object> data;

    /**
     * Used only by fromMap, which replaces this map.
     */
    private MoveContinuousParameters() {
        this.data = new HashMap<>();
    }

    public MoveContinuousParameters(String nodeToken, PTZSpeed speed) {
        this.data = new HashMap<>();
        this.data.put(KEY_NODE, Objects.requireNonNull(nodeToken));
        this.data.put(KEY_SPEED, Objects.requireNonNull(speed).toMap());
    }

    public static MoveContinuousParameters fromMap(Map<String, Object> map) {
        MoveContinuousParameters result = new MoveContinuousParameters();
        result.data = Objects.requireNonNull(map);
        return result;
    }

    public String getNodeToken() {
        return (String) this.data.get(KEY_NODE);
    }

    public PTZSpeed getSpeed() {
        // A missing speed entry throws NullPointerException, because PTZSpeed.fromMap rejects
        // null.
        return PTZSpeed.fromMap((Map<String, Object>) this.data.get(KEY_SPEED));
    }

    @Override
    public String toString() {
        return "PTZ_MOVE_CONTINUOUS: " + this.getSpeed().toString();
    }
}
