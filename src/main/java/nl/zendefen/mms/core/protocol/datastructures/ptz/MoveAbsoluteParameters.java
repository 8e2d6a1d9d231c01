/*
 * Map-backed parameters for moving a PTZ node to an absolute position at a given speed. The public
 * constructor builds a new map that holds copies of the position and speed maps. fromMap instead
 * wraps a given map as it is. The getters build new PTZPosition and PTZSpeed wrappers over the
 * nested maps on each call, so their setters write into this object's map.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MoveAbsoluteParameters {
    public static final String KEY_NODE = "node";
    public static final String KEY_POSITION = "position";
    public static final String KEY_SPEED = "speed";

    private Map<String, Object> data;

    /**
     * Used only by fromMap, which replaces the empty map straight away.
     */
    private MoveAbsoluteParameters() {
        this.data = new HashMap<>();
    }

    public MoveAbsoluteParameters(String nodeToken, PTZPosition position, PTZSpeed speed) {
        this.data = new HashMap<>();
        this.data.put(KEY_NODE, Objects.requireNonNull(nodeToken));
        // toMap copies the axes, so later edits to the position or speed objects passed in do not
        // affect this map.
        this.data.put(KEY_POSITION, Objects.requireNonNull(position).toMap());
        this.data.put(KEY_SPEED, Objects.requireNonNull(speed).toMap());
    }

    public static MoveAbsoluteParameters fromMap(Map<String, Object> map) {
        MoveAbsoluteParameters result = new MoveAbsoluteParameters();
        result.data = Objects.requireNonNull(map);
        return result;
    }

    public String getNodeToken() {
        return (String) this.data.get(KEY_NODE);
    }

    public PTZSpeed getSpeed() {
        // PTZSpeed.fromMap rejects null, so a missing speed entry throws NullPointerException.
        return PTZSpeed.fromMap((Map<String, Object>) this.data.get(KEY_SPEED));
    }

    public PTZPosition getPosition() {
        return PTZPosition.fromMap((Map<String, Object>) this.data.get(KEY_POSITION));
    }

    @Override
    public String toString() {
        // Throws when either the position or the speed entry is missing, because both getters run
        // here.
        return "PTZ_MOVE_ABSOLUTE to: "
                + this.getPosition().toString()
                + " with speed: "
                + this.getSpeed().toString();
    }
}
