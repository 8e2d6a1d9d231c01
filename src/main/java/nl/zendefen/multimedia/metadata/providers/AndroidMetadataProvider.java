/*
 * Registers itself with the Android location and sensor services chosen in the constructor. On
 * every callback it pushes the current wall-clock time, followed by the reading, into the encoder
 * given to setMetadataEncoder. Callbacks that arrive before an encoder is set are discarded.
 * Exceptions thrown by the encoder are logged rather than passed back into the system callback,
 * and close unregisters from both services and drops the service references.
 */
package nl.zendefen.multimedia.metadata.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;

/**
 * Tries to capture gyroscope, gps and acceleration data from the Android API and feeds it into an IMetadataEncoder.
 */
public class AndroidMetadataProvider implements AutoCloseable, SensorEventListener, LocationListener {
    private static final String logtag = AndroidMetadataProvider.class.getSimpleName();
    private static final int DEFAULT_SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;
    /**
     * Passed as the minimum time in milliseconds between GPS updates.
     */
    private static final long DEFAULT_LOCATION_MIN_TIME = 1;
    /**
     * Passed as the minimum distance in meters between GPS updates, so nearly every fix is
     * delivered.
     */
    private static final float DEFAULT_LOCATION_INTERVAL = 0.001F;

    private Context context = null;
    private SensorManager mgr_sensor = null;
    private LocationManager mgr_location = null;
    private Sensor sensor_gyroscope = null;
    private Sensor sensor_acceleration = null;
    /**
     * Null until setMetadataEncoder is called; both callbacks check it, and close does not clear
     * it.
     */
    private IMetadataEncoder encoder = null;

    /**
     * Initializes the AndroidMetadataProvider with given context.
     */
    public AndroidMetadataProvider(Context context, boolean use_gyroscope, boolean use_gps, boolean use_acceleration) {
        this.context = Objects.requireNonNull(context);

        if(use_gps) {
            this.mgr_location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Registration starts here in the constructor, so updates can reach this listener
            // before setMetadataEncoder is called; without location permission the platform throws
            // SecurityException.
            this.mgr_location.requestLocationUpdates(LocationManager.GPS_PROVIDER, DEFAULT_LOCATION_MIN_TIME, DEFAULT_LOCATION_INTERVAL, this);
        }

        // A single SensorManager serves both sensor types.
        if(use_acceleration || use_gyroscope) {
            this.mgr_sensor = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        if (use_acceleration) {
            this.sensor_acceleration = mgr_sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mgr_sensor.registerListener(this, this.sensor_acceleration, DEFAULT_SENSOR_DELAY);
        }

        if (use_gyroscope) {
            this.sensor_gyroscope = mgr_sensor.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            mgr_sensor.registerListener(this, this.sensor_gyroscope, DEFAULT_SENSOR_DELAY);
        }
    }

    /**
     * True only when the default gyroscope lookup returned a sensor; close also makes it false.
     */
    public boolean getProvidesGyroData() {
        return this.sensor_gyroscope != null;
    }

    public boolean getProvidesGpsData() {
        return this.mgr_location != null;
    }

    public boolean getProvidesAccelerationData() {
        return this.sensor_acceleration != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event != null && this.encoder != null) {
            try {
                // The timestamp is taken at callback time, not from the event's own timestamp
                // field.
                this.encoder.submitTimestampMillisUTC(System.currentTimeMillis());
                this.encoder.submitSensorEvent(event);
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while submitting timestamp and sensor event to metadata encoder! " + ex.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null && this.encoder != null) {
            try {
                this.encoder.submitTimestampMillisUTC(System.currentTimeMillis());
                // Locations are handled the same way: the encoder gets the current time, not
                // Location.getTime().
                this.encoder.submitLocation(location);
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while submitting timestamp and location to metadata encoder! " + ex.getMessage());
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    /**
     * Unregisters the android providers.
     */
    @Override
    public void close() throws Exception{
        this.sensor_gyroscope = null;
        this.sensor_acceleration = null;

        if(this.mgr_sensor != null) {
            // The single-argument form removes this listener from every sensor it was registered
            // for.
            this.mgr_sensor.unregisterListener(this);
        }
        this.mgr_sensor = null;

        if(this.mgr_location != null) {
            this.mgr_location.removeUpdates(this);
        }
        this.mgr_location = null;

        this.context = null;
    }

    /**
     * Sets the metadata encoder to which feeds the captured telemetry data.
     */
    public void setMetadataEncoder(IMetadataEncoder encoder) {
        this.encoder = encoder;
    }
}
