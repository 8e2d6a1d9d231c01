/*
 * One position fix as gpsSync keeps it: latitude and longitude in degrees, the GPS time in epoch
 * seconds, the elapsedRealtimeNanos at which it arrived, altitude, speed and heading. Written in
 * Java because its Kotlin users call both getLat() and .lat.
 */
package nl.zendefen.smartpano.activities;

public class gpsInfo {
    private double lat;
    private double lng;
    private long time;
    private long nanoTime;
    private double altitude;
    private float speed;
    private double heading;

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLong() { return lng; }
    public void setLong(double lng) { this.lng = lng; }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    public long getNanoTime() { return nanoTime; }
    public void setNanoTime(long nanoTime) { this.nanoTime = nanoTime; }

    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setHeading(double heading) { this.heading = heading; }
}
