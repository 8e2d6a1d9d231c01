/*
 * Move kinds, each carrying the wire string used to parse and print it.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

public enum PTZMoveType {
	Continuous	("PTZ_MOVE_CONTINUOUS"),
	Relative	("PTZ_MOVE_RELATIVE"),
	Absolute	("PTZ_MOVE_ABSOLUTE");
	
	public final String value;

	private PTZMoveType(String value)
	{
		this.value = value;
	}

	/**
	 * Null yields null. Otherwise the text matches the wire string ignoring case, so
	 * "ptz_move_relative" gives Relative; any other text throws IllegalArgumentException.
	 */
	public static PTZMoveType fromString(String text)
	{
		if(text == null) return null;
		
		for(PTZMoveType type : PTZMoveType.values()) {
			if(type.value.equalsIgnoreCase(text)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Illegal PTZMoveType enumerant!");
	}

	/**
	 * Returns the wire string rather than the constant name, so toString output parses back
	 * through fromString.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
