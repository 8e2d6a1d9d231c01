/*
 * Decodes the vehicle navigation solution group, a 128-byte payload read at fixed offsets after
 * the 26-byte preamble. It holds position, velocity, attitude, track, speed, angular rates,
 * accelerations and the alignment status. The constructor relies on ApplanixGroup for the ID and
 * length check. Each getter then decodes its field from the stored payload at call time, mixing
 * 64-bit doubles and 32-bit floats as the layout dictates. toString combines a handful of getters
 * into one line.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.util.Locale;

import nl.zendefen.core.gps.applanix.enums.AlignmentStatus;
import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Provides the vehicle devices' position, attitude, velocity, heading, wander
 * angle, track angle, speed, angular rates, and acceleration in the North, East,
 * and Down (NED) coordinate frame. For more information see the Binary Output
 * Field Reference Manual by Applanix.
 */
public class VehicleNavigationSolution extends ApplanixGroup {
    
    /**
     * Latitude, longitude and altitude are eight-byte doubles, hence the steps of 8 from 26 to 42.
     */
    public static final int OFFSET_LATITUDE = 26;
    public static final int OFFSET_LONGITUDE = 34;
    public static final int OFFSET_ALTITUDE = 42;
    /**
     * The three velocity components are four-byte floats at 50, 54 and 58.
     */
    public static final int OFFSET_VELOCITY_NORTH = 50;
    public static final int OFFSET_VELOCITY_EAST = 54;
    public static final int OFFSET_VELOCITY_DOWN = 58;
    /**
     * Roll, pitch and heading are doubles again, so offsets step by 8: 62, 70 and 78.
     */
    public static final int OFFSET_ROLL = 62;
    public static final int OFFSET_PITCH = 70;
    public static final int OFFSET_HEADING = 78;
    
    /**
     * The wander angle is a double ending at byte 93, directly before the track angle.
     */
    public static final int OFFSET_WANDER_ANGLE = 86;
    /**
     * From here on each field is a four-byte float, spaced 4 apart up to 122.
     */
    public static final int OFFSET_TRACK_ANGLE = 94;
    public static final int OFFSET_SPEED = 98;
    public static final int OFFSET_RATE_LONGITUDINAL = 102;
    public static final int OFFSET_RATE_TRANSVERSE = 106;
    public static final int OFFSET_RATE_DOWN = 110;
    public static final int OFFSET_ACCEL_LONGITUDINAL = 114;
    public static final int OFFSET_ACCEL_TRANSVERSE = 118;
    public static final int OFFSET_ACCEL_DOWN = 122;
    /**
     * Only one byte is read here, but PAYLOAD_SIZE reserves two, 126 and 127.
     */
    public static final int OFFSET_ALIGNMENT_STATUS = 126;
    
    /**
     * 126 + 2 = 128, the minimum payload the constructor accepts.
     */
    public static final int PAYLOAD_SIZE = (OFFSET_ALIGNMENT_STATUS + 2);
    
    /**
     * Creates a new VehicleNavigationSolution instance.
     * 
     * @param frame The Applanix frame to decode.
     * @throws FrameParserException If the payload is too short.
     */
    public VehicleNavigationSolution(ApplanixFrame frame) throws FrameParserException {
        // Because all offsets lie below 128, the length check here keeps every getter in bounds.
        super(frame, GroupID.VehicleNavigationSolution, PAYLOAD_SIZE);
    }

    @Override
    public GroupID getGroupID() {
        return GroupID.VehicleNavigationSolution;
    }
    
    /**
     * Returns the latitude of the vehicle.
     * 
     * @return The latitude.
     */
    public double getLatitude() {
        // Reads bytes 26 to 33 little-endian on every call; nothing is cached.
        return Binary.readFloat64LE(payload, OFFSET_LATITUDE);
    }
    
    /**
     * Returns the longitude of the vehicle.
     * 
     * @return The longitude.
     */
    public double getLongitude() {
        return Binary.readFloat64LE(payload, OFFSET_LONGITUDE);
    }
    
    /**
     * Returns the altitude of the vehicle.
     * 
     * @return The altitude in meters.
     */
    public double getAltitude() {
        return Binary.readFloat64LE(payload, OFFSET_ALTITUDE);
    }
    
    /**
     * Returns the northerly velocity component of the vehicle.
     * 
     * @return The velocity in meters per second.
     */
    public float getVelocityNorth() {
        // Uses readFloat32, unlike the readFloat64LE calls for the double fields.
        return Binary.readFloat32(payload, OFFSET_VELOCITY_NORTH);
    }
    
    /**
     * Returns the easterly velocity component of the vehicle.
     * 
     * @return The velocity in meters per second.
     */
    public float getVelocityEast() {
        return Binary.readFloat32(payload, OFFSET_VELOCITY_EAST);
    }
    
    /**
     * Returns the vertical (down) velocity component of the vehicle.
     * 
     * @return The velocity in meters per second.
     */
    public float getVelocityDown() {
        return Binary.readFloat32(payload, OFFSET_VELOCITY_DOWN);
    }
    
    /**
     * Returns the roll of the vehicle.
     * 
     * @return The roll in degrees.
     */
    public double getRoll() {
        // Bytes 62 to 69.
        return Binary.readFloat64LE(payload, OFFSET_ROLL);
    }
    
    /**
     * Returns the pitch of the vehicle.
     * 
     * @return The pitch in degrees.
     */
    public double getPitch() {
        return Binary.readFloat64LE(payload, OFFSET_PITCH);
    }
    
    /**
     * Returns the heading of the vehicle.
     * 
     * @return The heading in degrees.
     */
    public double getHeading() {
        return Binary.readFloat64LE(payload, OFFSET_HEADING);
    }
    
    /**
     * Returns the wander angle of the vehicle.
     * 
     * @return The wander angle.
     */
    public double getWanderAngle() {
        return Binary.readFloat64LE(payload, OFFSET_WANDER_ANGLE);
    }
    
    /**
     * Returns the track angle of the vehicle.
     * 
     * @return The track angle.
     */
    public float getTrackAngle() {
        // Bytes 94 to 97, the first float after the double block.
        return Binary.readFloat32(payload, OFFSET_TRACK_ANGLE);
    }
    
    /**
     * Returns the speed of the vehicle.
     * 
     * @return The speed in meters per second.
     */
    public float getSpeed() {
        // Bytes 98 to 101.
        return Binary.readFloat32(payload, OFFSET_SPEED);
    }
    
    /**
     * Returns the longitudinal angular rate of the vehicle.
     * 
     * @return The angular rate.
     */
    public float getAngularRateLongitudinal() {
        return Binary.readFloat32(payload, OFFSET_RATE_LONGITUDINAL);
    }
    
    /**
     * Returns the transverse angular rate of the vehicle.
     * 
     * @return The angular rate.
     */
    public float getAngularRateTransverse() {
        return Binary.readFloat32(payload, OFFSET_RATE_TRANSVERSE);
    }
    
    /**
     * Returns the vertical angular rate of the vehicle.
     * 
     * @return The angular rate.
     */
    public float getAngularRateDown() {
        return Binary.readFloat32(payload, OFFSET_RATE_DOWN);
    }
    
    /**
     * Returns the longitudinal acceleration of the vehicle.
     * 
     * @return The acceleration in meters per second squared.
     */
    public float getAccelerationLongitudinal() {
        return Binary.readFloat32(payload, OFFSET_ACCEL_LONGITUDINAL);
    }
    
    /**
     * Returns the transverse acceleration of the vehicle.
     * 
     * @return The acceleration in meters per second squared.
     */
    public float getAccelerationTransverse() {
        return Binary.readFloat32(payload, OFFSET_ACCEL_TRANSVERSE);
    }
    
    /**
     * Returns the vertical acceleration of the vehicle.
     * 
     * @return The acceleration in meters per second squared.
     */
    public float getAccelerationDown() {
        // Bytes 122 to 125, the last float before the alignment status.
        return Binary.readFloat32(payload, OFFSET_ACCEL_DOWN);
    }
    
    /**
     * Returns the current alignment status.
     * 
     * @return The status.
     */
    public AlignmentStatus getAlignmentStatus() {
        // The byte is read unsigned, so values 0 to 8 map to their constants, and anything else,
        // including 255, gives Unknown.
        return AlignmentStatus.fromValue(Binary.readUInt8(payload[OFFSET_ALIGNMENT_STATUS]));
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point a dot. Latitude and longitude get eight decimals,
        // while velocity components, rates and accelerations are left out.
        return String.format(Locale.ROOT, "Applanix nav solution: " 
            + "lat %.8f lon %.8f alt %.3f m, roll %.4f pitch %.4f heading "
            + "%.4f deg, speed %.3f m/s, alignment %s", getLatitude(),
            getLongitude(), getAltitude(), getRoll(), getPitch(),
            getHeading(), getSpeed(), getAlignmentStatus().name());
    }
}
