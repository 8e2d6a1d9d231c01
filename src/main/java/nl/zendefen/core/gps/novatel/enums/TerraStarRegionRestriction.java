/*
 * Maps region-restriction codes 0–3 and their text names to constants, and throws
 * IllegalArgumentException for any other input.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarRegionRestriction {
	NONE(0, "NONE"), GEOGATED(1, "GEOGATED"), LOCAL_AREA(2, "LOCAL_AREA"), NEARSHORE(3, "NEARSHORE");

	public final int decimal;
	public final String ascii;

	TerraStarRegionRestriction(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	/**
	 * The scan is linear: fromDecimal(2) returns LOCAL_AREA and fromDecimal(4) throws.
	 */
	public static TerraStarRegionRestriction fromDecimal(int decimal) {
		for (TerraStarRegionRestriction s : values()) {
			if (s.decimal == decimal)
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarRegionRestriction decimal constant!");
	}

	/**
	 * The comparison ignores case, so "nearshore" yields NEARSHORE. A null argument throws
	 * NullPointerException from requireNonNull.
	 */
	public static TerraStarRegionRestriction fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (TerraStarRegionRestriction s : values()) {
			if (s.ascii.equalsIgnoreCase(ascii))
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarRegionRestriction ascii constant!");
	}

}
