/*
 * Describes one PTZ node: a display name, a node token, and a default speed and initial position
 * held as nested objects.
 */
package nl.zendefen.mms.configuration;

import nl.zendefen.core.utils.json.SerializableBase;

public class PTZNodeConfig extends SerializableBase {
    private String display_name;
    private String node_token;
    /**
     * Both nested objects are final and created eagerly, so their getters always return the same
     * non-null instance, and callers change it in place.
     */
    private final PTZSpeed defaultSpeed = new PTZSpeed();
    private final PTZPosition initialPosition = new PTZPosition();

    public PTZSpeed getDefaultSpeed() {
        return defaultSpeed;
    }
    public PTZPosition getInitialPosition() {
        return initialPosition;
    }

    public String getNodeToken() {
        return node_token;
    }

    public void setNodeToken(String nodeToken) {
        this.node_token = nodeToken;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }
}
