/*
 * Enumerates GPS sources, each carrying a lowercase string in its public name field.
 */
package nl.zendefen.smartpano.mms.worker.enums;

public enum PreferredGPSSource {

    XSens("xsens"),
    NovAtel("novatel"),
    Ublox("ublox");

    public final String name;

    private PreferredGPSSource(String name) {
        this.name = name;
    }
}
