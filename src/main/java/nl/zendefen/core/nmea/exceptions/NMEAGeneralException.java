/*
 * The base NMEA parsing error: it tags the FrameParserException with "NMEA" and keeps the
 * offending sentence text for getNMEAText.
 */
package nl.zendefen.core.nmea.exceptions;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class NMEAGeneralException extends FrameParserException {

	private final String nmea_text;
	
	public NMEAGeneralException(String nmea_text, String error) {
		super("NMEA", error);
		this.nmea_text = nmea_text;
	}
	
	public String getNMEAText() {
		return this.nmea_text;
	}
}
