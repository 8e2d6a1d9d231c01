/*
 * Map-backed parameters for stopping PTZ movement of a node, built from a node token or by
 * wrapping a given map.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MoveStopParameters {
    public static final String KEY_NODE = "node";

    private Map<String, Object> data;

    private MoveStopParameters() {
        this.data = new HashMap<>();
    }

    public MoveStopParameters(String nodeToken) {
        this.data = new HashMap<>();
        this.data.put(KEY_NODE, Objects.requireNonNull(nodeToken));
    }

    /**
     * Wraps the given map by reference, so later changes to it are seen here.
     */
    public static MoveStopParameters fromMap(Map<String, Object> map) {
        MoveStopParameters result = new MoveStopParameters();
        result.data = Objects.requireNonNull(map);
        return result;
    }

    public String getNodeToken() {
        return (String) this.data.get(KEY_NODE);
    }
}
