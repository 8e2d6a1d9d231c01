/*
 * Holds an immutable point given as longitude and latitude, together with the angle unit they are
 * in. Conversion returns a new instance and leaves this one unchanged. Both constructors take
 * longitude first, then latitude.
 */
package nl.zendefen.core.gps;

import java.util.Objects;

import nl.zendefen.core.math.AngleUnit;

/**
 * Class which maps a point on the earth's surface
 * using the WGS84 coordinate system.
 */
public class WGS84 {
	/**
	 * The unit the coordinates are measured in. See AngleUnit for more info.
	 */
	public final AngleUnit unit;
	
	/**
	 * The longitude.
	 */
	public final double longitude;
	
	/**
	 * The latitude.
	 */
	public final double latitude;
	
	/**
	 * Constructs a new WGS84 coordinate using the given unit and coordinate.
	 */
	public WGS84(AngleUnit unit, double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.unit = Objects.requireNonNull(unit);
	}
	
	/**
	 * Constructs a new WGS84 coordinate using the given coordinates in degrees.
	 */
	public WGS84(double longitude, double latitude) {
		this.unit = AngleUnit.DEGREES;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	/**
	 * Converts the coordinates to a WGS84 instance with coordinates measured in the given unit instead.
	 * The newly returned instance will always be a new variant of this instance.
	 */
	public WGS84 convertTo(AngleUnit unit) {
		Objects.requireNonNull(unit);
		// Both axes are converted with AngleUnit.convertValue from this unit to the target unit.
		// Converting to the same unit still returns a new object.
		return new WGS84(
				unit,
				AngleUnit.convertValue(this.longitude, this.unit, unit),
				AngleUnit.convertValue(this.latitude, this.unit, unit)
		);
	}
}
