/*
 * Map-backed parameters for moving a PTZ node by a relative translation at a given speed. The
 * translation is held as a position map. The constructor copies the translation and speed axes,
 * while fromMap wraps the given map by reference. The getters build new wrappers over the nested
 * maps on each call.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MoveRelativeParameters {
    public static final String KEY_NODE = "node";
    public static final String KEY_TRANSLATION = "translation";
    public static final String KEY_SPEED = "speed";

    private Map<String, Object> data;

    private MoveRelativeParameters() {
        this.data = new HashMap<>();
    }

    public MoveRelativeParameters(String nodeToken, PTZPosition translation, PTZSpeed speed) {
        this.data = new HashMap<>();
        // The node token is not null-checked here, so a null value is stored as it is.
        this.data.put(KEY_NODE, nodeToken);
        this.data.put(KEY_TRANSLATION, Objects.requireNonNull(translation).toMap());
        this.data.put(KEY_SPEED, Objects.requireNonNull(speed).toMap());
    }

    public static MoveRelativeParameters fromMap(Map<String, Object> map) {
        MoveRelativeParameters result = new MoveRelativeParameters();
        result.data = Objects.requireNonNull(map);
        return result;
    }

    public String getNodeToken() {
        return (String) data.get(KEY_NODE);
    }

    public PTZPosition getTranslation() {
        // A missing translation entry throws NullPointerException from PTZPosition.fromMap.
        return PTZPosition.fromMap((Map<String, Object>) this.data.get(KEY_TRANSLATION));
    }

    public PTZSpeed getSpeed() {
        return PTZSpeed.fromMap((Map<String, Object>) this.data.get(KEY_SPEED));
    }

    @Override
    public String toString() {
        // Needs both the translation and speed entries to be present, or it throws.
        return "PTZ_MOVE_RELATIVE: translation: "
                + this.getTranslation().toString()
                + " with speed: "
                + this.getSpeed().toString();
    }
}
