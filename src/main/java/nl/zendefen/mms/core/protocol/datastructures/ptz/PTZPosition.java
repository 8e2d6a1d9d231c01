/*
 * A position with optional x, y and zoom axes, stored in a map; an absent axis reads as -1.
 * fromMap wraps a map by reference, while toMap and clone copy only the three known keys.
 * normalizeDegrees wraps x and y into the range 0 to 360.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PTZPosition implements IPTZPosition {
    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String KEY_ZOOM = "zoom";

    private Map<String, Object> data;

    public PTZPosition() {
        this.data = new HashMap<>();
    }

    public static PTZPosition fromMap(Map<String, Object> map) {
        PTZPosition result = new PTZPosition();
        result.data = Objects.requireNonNull(map);
        return result;
    }

    /**
     * Accepts a stored Integer or Double. Any other numeric type throws ClassCastException, and a
     * null value throws NullPointerException.
     */
    private double getDouble(String key) {
        var value = data.get(key);
        if (value instanceof Integer) {
            return (int) value;
        }

        return (double) value;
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
        // -1 also stands for absent, so it cannot be told apart from a real -1; use hasX to
        // distinguish them.
        return hasX() ? getDouble(KEY_X) : -1;
    }

    @Override
    public double getY() {
        return hasY() ? getDouble(KEY_Y) : -1;
    }

    @Override
    public double getZoom() {
        return hasZoom() ? getDouble(KEY_ZOOM) : -1;
    }

    public void setX(double value) {
        this.data.put(KEY_X, value);
    }

    public void setY(double value) {
        this.data.put(KEY_Y, value);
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
     * Keys other than x, y and zoom are dropped, and absent axes stay absent.
     */
    public Map<String, Object> toMap() {
        var map = new HashMap<String, Object>();
        if (this.data.containsKey(KEY_X)) {
            map.put(KEY_X, this.data.get(KEY_X));
        }
        if (this.data.containsKey(KEY_Y)) {
            map.put(KEY_Y, this.data.get(KEY_Y));
        }
        if (this.data.containsKey(KEY_ZOOM)) {
            map.put(KEY_ZOOM, this.data.get(KEY_ZOOM));
        }
        return map;
    }

    /**
     * Returns a new instance over a fresh copy of the axes, so edits to the clone do not reach
     * this map.
     */
    @Override
    public PTZPosition clone() {
        return PTZPosition.fromMap(this.toMap());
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
     * Zoom is left unchanged. Rewritten axes are stored as Double even if an Integer was stored
     * before.
     */
    public void normalizeDegrees() {
        if (this.hasX()) {
            this.setX(normalizeDegrees(this.getX()));
        }

        if (this.hasY()) {
            this.setY(normalizeDegrees(this.getY()));
        }
    }

    /**
     * A negative angle is first mapped into (0, 360], and the final % 360 turns 360 into 0. For
     * example, -30 gives 360-30=330, -360 gives 360 and then 0, and 725 gives 5.
     */
    public static double normalizeDegrees(double angle) {
        if (angle < 0.0) {
            angle = 360-(-angle % 360);
        }

        return angle % 360;
    }
}
