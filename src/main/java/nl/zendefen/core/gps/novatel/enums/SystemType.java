/*
 * Converts system-type selections between the integer codes 0–7, their text names and enum
 * constants. fromDecmial and fromAscii both scan values() and throw IllegalArgumentException when
 * nothing matches; fromAscii ignores case and rejects null through requireNonNull.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum SystemType {

	NONE(0, "NONE"), AUTO(1, "AUTO"), ANY(2, "ANY"), WAAS(3, "WAAS"), EGNOS(4, "EGNOS"), MSAS(5, "MSAS"),
	GAGAN(6, "GAGAN"), QZSS(7, "QZSS");

	public final int decimal;
	public final String ascii;

	SystemType(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	public static SystemType fromDecmial(int decimal) {
		for (SystemType s : values()) {
			if (s.decimal == decimal)
				return s;
		}

		throw new IllegalArgumentException("Illegal NovAtel SystemType decimal constant!");
	}

	public static SystemType fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (SystemType s : values()) {
			if (s.ascii.equalsIgnoreCase(ascii))
				return s;
		}

		throw new IllegalArgumentException("Illegal NovAtel SystemType ascii constant: " + ascii);
	}
}
