/*
 * Read access to a pan, tilt and zoom position whose axes may each be absent, tested with the has
 * methods.
 */
package nl.zendefen.mms.core.protocol.datastructures.ptz;

public interface IPTZPosition {
    boolean hasX();
    boolean hasY();
    boolean hasZoom();

    double getX();
    double getY();
    double getZoom();
}
