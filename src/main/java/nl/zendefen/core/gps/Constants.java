/*
 * Holds fixed values shared by the GPS code. The private constructor means the class cannot be
 * instantiated.
 */
package nl.zendefen.core.gps;

import java.util.Date;

/**
 * Class in which general values are kept, such as the radius of the earth, and GPS epoch.
 */
public class Constants {
	
    private Constants() {
        // Private empty constructor
    }
	
	/**
	 * Epoch at which the GPS clock starts counting (1980-01-06 00:00 UTC).
	 */
	public final static Date GPS_EPOCH = new Date(315964800000L);
	
	/**
	 * The mean radius of earth in kilometers and meters.
	 */
	public final static double EARTH_RADIUS_KM = 6371.0;
	/**
	 * Equals EARTH_RADIUS_KM times 1000, for formulas that work in meters.
	 */
	public final static double EARTH_RADIUS_M = 6371e3;
	
}
