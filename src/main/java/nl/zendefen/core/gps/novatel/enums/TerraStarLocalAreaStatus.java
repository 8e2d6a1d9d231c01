/*
 * Maps local-area status codes and text names to constants. Both lookups scan values() in order
 * and throw IllegalArgumentException when nothing matches.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarLocalAreaStatus {
	/**
	 * The codes jump (0, 1, 16, 129, 130, 255), so fromDecimal(16) returns RANGE_CHECK but
	 * fromDecimal(2) throws.
	 */
	DISABLED(0, "DISABLED"), WAITING_FOR_POSITION(1, "WAITING_FOR_POSITION"), RANGE_CHECK(16, "RANGE_CHECK"),
	IN_RANGE(129, "IN_RANGE"), OUT_OF_RANGE(130, "OUT_OF_RANGE"), POSITION_TOO_OLD(255, "POSITION_TOO_OLD");

	public final int decimal;
	public final String ascii;

	TerraStarLocalAreaStatus(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	public static TerraStarLocalAreaStatus fromDecimal(int decimal) {
		for (TerraStarLocalAreaStatus s : values()) {
			if (s.decimal == decimal)
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarLocalAreaStatus decimal constant!");
	}

	/**
	 * Matching ignores case, and null is rejected before the scan starts.
	 */
	public static TerraStarLocalAreaStatus fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (TerraStarLocalAreaStatus s : values()) {
			if (s.ascii.equalsIgnoreCase(ascii))
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarLocalAreaStatus ascii constant!");
	}

}
