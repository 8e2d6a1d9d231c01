/*
 * Read access to pan, tilt and zoom speeds whose axes may each be absent, tested with the has
 * methods.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

public interface IPTZSpeed {
    boolean hasX();
    boolean hasY();
    boolean hasZoom();

    double getX();
    double getY();
    double getZoom();
}
