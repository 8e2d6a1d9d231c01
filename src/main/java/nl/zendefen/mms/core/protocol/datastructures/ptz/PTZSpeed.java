/*
 * A speed with optional x, y and zoom axes, stored in a map; an absent axis reads as 0. fromMap
 * wraps a map by reference, while toMap and clone copy only the three known keys. clipXYFraction
 * clamps x and y into the range -1 to 1.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PTZSpeed implements IPTZSpeed {
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_ZOOM = "zoom";

    /**
     * Shared with the map passed to fromMap, so writes through the setters are visible to the
     * map's owner.
     */
    private Map<String, Object> data;

    public PTZSpeed() {
        this.data = new HashMap<>();
    }

    public static PTZSpeed fromMap(Map<String, Object> map) {
        PTZSpeed result = new PTZSpeed();
        result.data = Objects.requireNonNull(map);

        return result;
    }

    /**
     * Accepts a stored Integer or Double. Other numeric types throw ClassCastException, and a null
     * value throws NullPointerException.
     */
    private double getDouble(String key) {
        var value = data.get(key);
        if (value instanceof Integer) {
            return (int) value;
        }

        return (double) value;
    }

    @Override
    public PTZSpeed clone() {
        // Returns a new instance over copied axes, so its setters do not change this object.
        return PTZSpeed.fromMap(this.toMap());
    }

    @Override
    public boolean hasX() {
        return this.data.containsKey(KEY_X);
    }

    @Override
    public boolean hasY() {
        return this.data.containsKey(KEY_Y);
    }

    @Override
    public boolean hasZoom() {
        return this.data.containsKey(KEY_ZOOM);
    }

    @Override
    public double getX() {
        // An absent axis reads as 0, so use hasX to tell it apart from a stored 0.
        return hasX() ? getDouble(KEY_X) : 0;
    }

    @Override
    public double getY() {
        return hasY() ? getDouble(KEY_Y) : 0;
    }

    public void setX(double value) {
        this.data.put(KEY_X, value);
    }

    public void setY(double value) {
        this.data.put(KEY_Y, value);
    }

    @Override
    public double getZoom() {
        return hasZoom() ? getDouble(KEY_ZOOM) : 0;
    }

    public void setZoom(double value) {
        this.data.put(KEY_ZOOM, value);
    }

    public void clearX() {
        this.data.remove(KEY_X);
    }

    public void clearY() {
        this.data.remove(KEY_Y);
    }

    public void clearZoom() {
        this.data.remove(KEY_ZOOM);
    }

    /**
     * Only x, y and zoom are copied; absent axes are left out rather than written as 0.
     */
    public Map<String, Object> toMap() {
        var result = new HashMap<String, Object>();

        if (this.data.containsKey(KEY_X)) {
            result.put(KEY_X, this.data.get(KEY_X));
        }

        if (this.data.containsKey(KEY_Y)) {
            result.put(KEY_Y, this.data.get(KEY_Y));
        }

        if (this.data.containsKey(KEY_ZOOM)) {
            result.put(KEY_ZOOM, this.data.get(KEY_ZOOM));
        }

        return result;
    }

    @Override
    public String toString() {
        var result = new StringBuilder();
        result.append("X=").append(this.hasX() ? Double.toString(this.getX()) : "unset");
        result.append(", Y=").append(this.hasY() ? Double.toString(this.getY()) : "unset");
        result.append(", Z=").append(this.hasZoom() ? Double.toString(this.getZoom()) : "unset");
        return result.toString();
    }

    /**
     * Only axes that are present are clamped; zoom and absent axes are left as they are. For
     * example, 1.5 becomes 1.0, -3 becomes -1.0 and 0.4 stays 0.4. Each present axis is rewritten
     * as a Double, even one that was stored as an Integer.
     */
    public void clipXYFraction() {
        if (this.hasX()) {
            var value = this.getX();
            if (value < -1.0) value = -1.0;
            if (value > 1.0) value = 1.0;
            this.setX(value);
        }

        if (this.hasY()) {
            var value = this.getY();
            if (value < -1.0) value = -1.0;
            if (value > 1.0) value = 1.0;
            this.setY(value);
        }
    }
}
