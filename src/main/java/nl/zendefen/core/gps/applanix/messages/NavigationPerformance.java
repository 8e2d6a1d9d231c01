/*
 * Decodes a navigation performance group. After the shared preamble it holds twelve consecutive
 * 32-bit floats giving position, velocity and attitude RMS values and the position error
 * ellipsoid. The constructor only validates the ID and length through ApplanixGroup. Every getter
 * decodes its float from the stored payload when called, so nothing is cached. toString builds a
 * summary from a subset of the getters.
 */
package nl.zendefen.core.gps.applanix.messages;

import java.util.Locale;

import nl.zendefen.core.gps.applanix.enums.GroupID;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Contains statistical values describing the estimated position, velocity,
 * attitude and heading accuracy and the position error ellipsoid of an
 * Applanix POS LV device. For more information see the Binary Output Field
 * Reference Manual by Applanix.
 */
public class NavigationPerformance extends ApplanixGroup {
    
    /**
     * Each field is four bytes wide, so offsets step by 4 from 26, the end of the preamble.
     */
    public static final int OFFSET_NORTH_POSITION_RMS = 26;
    public static final int OFFSET_EAST_POSITION_RMS = 30;
    public static final int OFFSET_DOWN_POSITION_RMS = 34;
    public static final int OFFSET_NORTH_VELOCITY_RMS = 38;
    public static final int OFFSET_EAST_VELOCITY_RMS = 42;
    public static final int OFFSET_DOWN_VELOCITY_RMS = 46;
    /**
     * Attitude RMS values follow velocity at 50, 54 and 58.
     */
    public static final int OFFSET_ROLL_RMS =50;
    public static final int OFFSET_PITCH_RMS = 54;
    public static final int OFFSET_HEADING_RMS = 58;
    
    // Error ellipsoid.
    public static final int OFFSET_ELLIPSOID_SEMI_MAJOR = 62;
    /**
     * The ellipsoid axes and orientation fill bytes 62 to 73.
     */
    public static final int OFFSET_ELLIPSOID_SEMI_MINOR = 66;
    public static final int OFFSET_ELLIPSOID_ORIENTATION = 70;
    
    /**
     * Twelve floats of four bytes each make 48, and adding the 26-byte preamble gives 74, the end
     * of the orientation field that starts at 70.
     */
    public static final int MIN_PAYLOAD_SIZE = 74;
    
    /**
     * Creates a new NavigationPerformance instance.
     * 
     * @param frame The Applanix frame to decode.
     * @throws FrameParserException If the payload is too short.
     */
    public NavigationPerformance(ApplanixFrame frame) throws FrameParserException {
        // Passing 74 makes the base constructor reject any shorter payload, so every getter below
        // reads within bounds.
        super(frame, GroupID.NavigationPerformance, MIN_PAYLOAD_SIZE);
    }

    /**
     * Fixed, and equal to the ID the constructor checked.
     */
    @Override
    public GroupID getGroupID() {
        return GroupID.NavigationPerformance;
    }
    
    /**
     * Returns the 1-standard deviation position accuracy in the northerly
     * direction.
     * 
     * @return The accuracy in meters.
     */
    public float getNorthPositionRMS() {
        // Reads bytes 26 to 29 afresh on each call.
        return Binary.readFloat32(payload, OFFSET_NORTH_POSITION_RMS);
    }
    
    /**
     * Returns the 1-standard deviation position accuracy in the easterly
     * direction.
     * 
     * @return The accuracy in meters.
     */
    public float getEastPositionRMS() {
        return Binary.readFloat32(payload, OFFSET_EAST_POSITION_RMS);
    }
    
    /**
     * Returns the 1-standard deviation position accuracy in the vertical (down)
     * direction.
     * 
     * @return The accuracy in meters.
     */
    public float getDownPositionRMS() {
        // Bytes 34 to 37, the last position RMS.
        return Binary.readFloat32(payload, OFFSET_DOWN_POSITION_RMS);
    }
    
    /**
     * Returns the 1-standard deviation velocity accuracy in the northerly
     * direction.
     * 
     * @return The accuracy in meters per second.
     */
    public float getNorthVelocityRMS() {
        return Binary.readFloat32(payload, OFFSET_NORTH_VELOCITY_RMS);
    }
    
    /**
     * Returns the 1-standard deviation velocity accuracy in the easterly
     * direction.
     * 
     * @return The accuracy in meters per second.
     */
    public float getEastVelocityRMS() {
        return Binary.readFloat32(payload, OFFSET_EAST_VELOCITY_RMS);
    }
    
    /**
     * Returns the 1-standard deviation velocity accuracy in the vertical (down)
     * direction.
     * 
     * @return The accuracy in meters per second.
     */
    public float getDownVelocityRMS() {
        return Binary.readFloat32(payload, OFFSET_DOWN_VELOCITY_RMS);
    }
    
    /**
     * Returns the 1-standard deviation roll accuracy.
     * 
     * @return The accuracy in degrees.
     */
    public float getRollRMS() {
        // Bytes 50 to 53.
        return Binary.readFloat32(payload, OFFSET_ROLL_RMS);
    }
    
    /**
     * Returns the 1-standard deviation pitch accuracy.
     * 
     * @return The accuracy in degrees.
     */
    public float getPitchRMS() {
        return Binary.readFloat32(payload, OFFSET_PITCH_RMS);
    }
    
    /**
     * Returns the 1-standard deviation heading accuracy.
     * 
     * @return The accuracy in degrees.
     */
    public float getHeadingRMS() {
        // Bytes 58 to 61, the last attitude field.
        return Binary.readFloat32(payload, OFFSET_HEADING_RMS);
    }
    
    /**
     * Returns the semi-major axis of the 1-standard deviation position error
     * ellipsoid.
     * 
     * @return The distance in meters.
     */
    public float getErrorEllipsoidSemiMajor() {
        return Binary.readFloat32(payload, OFFSET_ELLIPSOID_SEMI_MAJOR);
    }
    
    /**
     * Returns the semi-minor axis of the 1-standard deviation position error
     * ellipsoid.
     * 
     * @return The distance in meters.
     */
    public float getErrorEllipsoidSemiMinor() {
        return Binary.readFloat32(payload, OFFSET_ELLIPSOID_SEMI_MINOR);
    }
    
    /**
     * Returns the orientation of the 1-standard deviation position error
     * ellipsoid.
     * 
     * @return The orientation angle.
     */
    public float getErrorEllipsoidOrientation() {
        // Bytes 70 to 73, the final four bytes required by MIN_PAYLOAD_SIZE.
        return Binary.readFloat32(payload, OFFSET_ELLIPSOID_ORIENTATION);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale. Velocity and
        // ellipsoid values are left out of the summary.
        return String.format(Locale.ROOT,
            "Applanix nav performance: position RMS N %.3f E %.3f D %.3f m, "
            + "attitude RMS roll %.4f pitch %.4f heading %.4f deg",
            getNorthPositionRMS(), getEastPositionRMS(), getDownPositionRMS(),
            getRollRMS(), getPitchRMS(), getHeadingRMS());
    }
}
