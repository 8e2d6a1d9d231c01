/*
 * Maps translation offset types between integer codes, text names and constants. Both lookups
 * throw IllegalArgumentException when nothing matches.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TranslationOffsetType {
	/**
	 * The codes start at 1 and skip 8, so fromDecimal(0) and fromDecimal(8) throw, while
	 * fromDecimal(9) returns MARK3.
	 */
	ANT1(1, "ANT1"), ANT2(2, "ANT2"), EXTERNAL(3, "EXTERNAL"), USER(4, "USER"), MARK1(5, "MARK1"), MARK2(6, "MARK2"),
	GIMBAL(7, "GIMBAL"), MARK3(9, "MARK3"), MARK4(10, "MARK4");

	public final int decimal;
	public final String ascii;

	TranslationOffsetType(int decimal, String ascii) {
		this.decimal = decimal;
		this.ascii = ascii;
	}

	/**
	 * Matches against ascii ignoring case. A null argument throws NullPointerException through
	 * requireNonNull.
	 */
	public static TranslationOffsetType fromAscii(String ascii) {
		Objects.requireNonNull(ascii);
		for (TranslationOffsetType t : values()) {
			if (t.ascii.equalsIgnoreCase(ascii))
				return t;
		}

		throw new IllegalArgumentException("Illegal TranslationOffsetType ascii enumerant!");
	}

	public static TranslationOffsetType fromDecimal(int decimal) {
		for (TranslationOffsetType t : values()) {
			if (t.decimal == decimal)
				return t;
		}

		throw new IllegalArgumentException("Illegal TranslationOffsetType decimal enumerant!");
	}
}
