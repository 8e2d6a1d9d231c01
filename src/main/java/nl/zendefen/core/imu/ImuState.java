/*
 * Holds the latest roll, pitch and yaw angles of one IMU source, each in a TracedValue, plus a
 * timestamp value. Three update methods copy the angles from a decoded PRDID, INSATTA or Applanix
 * navigation solution message and pass the message along with each value. getValues exposes all
 * four values as ITimedValue for generic consumers.
 */
package nl.zendefen.core.imu;

import java.time.Instant;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.datastructures.TracedValue;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.timing.ITimedValue;

public class ImuState {
    private static final String logtag = "ImuState";

    public final TracedValue<Double> rotation_pitch = new TracedValue<>("Pitch (deg)");
    public final TracedValue<Double> rotation_roll = new TracedValue<>("Roll (deg)");
    public final TracedValue<Double> rotation_yaw = new TracedValue<>("Yaw (deg)");
    public final TracedValue<Instant> timestamp = new TracedValue<>("Time");

    public final String sourceName;

    public ImuState(String sourceName) {
        this.sourceName = Objects.requireNonNull(sourceName);
    }

    /**
     * A new array is built on every call in the order yaw, pitch, roll, timestamp, so callers may
     * keep or change it without affecting the state.
     */
    public ITimedValue[] getValues() {
        return new ITimedValue[] {
                rotation_yaw, rotation_pitch, rotation_roll, timestamp
        };
    }

    public void updateFromPRDID(PRDIDMessage msg) {
        // A null message throws here, before the try block, so it propagates instead of being
        // logged.
        Objects.requireNonNull(msg);
        try {
            // The getter results are cast to double so they box to Double. Roll is written first,
            // so if a later setter throws, the angles already written keep their new values, the
            // rest keep their old ones, and the exception is only logged.
            rotation_roll.setValue((double) msg.getRoll(), msg);
            rotation_pitch.setValue((double) msg.getPitch(), msg);
            rotation_yaw.setValue((double) msg.getYaw(), msg);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update IMU state from PRDID message! " + ex.getMessage());
        }
    }

    public void updateFromINSATTA(INSATTAMessage msg) {
        Objects.requireNonNull(msg);
        try {
            rotation_roll.setValue(msg.getRoll(), msg);
            rotation_pitch.setValue(msg.getPitch(), msg);
            // Yaw comes from the azimuth field here and from the heading field in the Applanix
            // update.
            rotation_yaw.setValue(msg.getAzimuth(), msg);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update IMU state from INSATTA message! " + ex.getMessage());
        }
    }

    public void updateFromApplanixNavigationSolution(VehicleNavigationSolution msg) {
        Objects.requireNonNull(msg);
        try {
            rotation_roll.setValue(msg.getRoll(), msg);
            rotation_pitch.setValue(msg.getPitch(), msg);
            rotation_yaw.setValue(msg.getHeading(), msg);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update IMU state from Applanix group 1! " + ex.getMessage());
        }
    }
}
