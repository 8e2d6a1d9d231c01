/*
 * Converts translation input frames between the codes 0/1, the names IMUBODY/VEHICLE and enum
 * constants. Both lookups scan values() and throw IllegalArgumentException when nothing matches;
 * fromAscii ignores case and rejects null.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TranslationInputFrame {

	IMUBODY(0, "IMUBODY"), VEHICLE(1, "VEHICLE");

	public final int decimal;
	public final String ascii;

	TranslationInputFrame(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	public static TranslationInputFrame fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (TranslationInputFrame f : values()) {
			if (f.ascii.equalsIgnoreCase(ascii))
				return f;
		}

		throw new IllegalArgumentException("Illegal TranslationInputFrame ascii enumerant!");
	}

	/**
	 * Any code other than 0 or 1 throws, for example fromDecimal(2).
	 */
	public static TranslationInputFrame fromDecimal(int decimal) {
		for (TranslationInputFrame f : values()) {
			if (f.decimal == decimal)
				return f;
		}

		throw new IllegalArgumentException("Illegal TranslationInputFrame decimal constant!");
	}

}
