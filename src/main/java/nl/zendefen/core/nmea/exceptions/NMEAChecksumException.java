/*
 * Signals an NMEA checksum mismatch, keeping the expected and parsed bytes for callers and naming
 * both in the message passed to NMEAGeneralException.
 */
package nl.zendefen.core.nmea.exceptions;

public class NMEAChecksumException extends NMEAGeneralException {

    private final byte csum_expected, csum_parsed;

    public NMEAChecksumException(String nmea_text, byte checksum_expected, byte checksum_parsed) {
        // The bytes are concatenated as signed decimals, so a checksum above 127 appears negative
        // in the message; for example, 0xA3 prints as -93.
        super(nmea_text, "NMEA Checksum mismatch! Expected " + checksum_expected + ", got: " + checksum_parsed);
        this.csum_expected = checksum_expected;
        this.csum_parsed = checksum_parsed;
    }

    public byte getExpectedChecksum() {
        return this.csum_expected;
    }

    public byte getParsedChecksum() {
        return this.csum_parsed;
    }
}
