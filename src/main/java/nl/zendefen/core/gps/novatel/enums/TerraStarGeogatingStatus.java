/*
 * Maps geogating status codes and text names to constants and throws IllegalArgumentException for
 * anything not listed.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TerraStarGeogatingStatus {

	/**
	 * The codes are sparse (0, 1, 129, 130, 255, 1000): fromDecimal(130) gives OFFSHORE, while
	 * fromDecimal(128) throws.
	 */
	DISABLED(0, "DISABLED"), WAITING_FOR_POSITION(1, "WAITING_FOR_POSITION"), ONSHORE(129, "ONSHORE"),
	OFFSHORE(130, "OFFSHORE"), POSITION_TOO_OLD(255, "POSITION_TOO_OLD"), PROCESSING(1000, "PROCESSING");

	public final int decimal;
	public final String ascii;

	TerraStarGeogatingStatus(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	public static TerraStarGeogatingStatus fromDecimal(int decimal) {
		for (TerraStarGeogatingStatus s : values()) {
			if (s.decimal == decimal)
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarGeogatingStatus decimal constant!");
	}

	/**
	 * Case is ignored, so "onshore" returns ONSHORE. A null argument fails in requireNonNull
	 * before the scan.
	 */
	public static TerraStarGeogatingStatus fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (TerraStarGeogatingStatus s : values()) {
			if (s.ascii.equalsIgnoreCase(ascii))
				return s;
		}

		throw new IllegalArgumentException("Illegal TerraStarGeogatingStatus ascii constant!");
	}

}
