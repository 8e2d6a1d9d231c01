/*
 * Holds one Android location together with one accelerometer and one gyroscope sensor event.
 */
package nl.zendefen.smartpano.mms;

import android.hardware.SensorEvent;
import android.location.Location;

public class AndroidInternalSensorData {
    public Location location;
    public SensorEvent acceleration;
    public SensorEvent gyroscope;
}
