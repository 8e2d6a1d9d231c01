/*
 * Declares an empty class with no state or behaviour.
 */
package nl.zendefen.mms.core.protocol.datastructures;

public class LightSensorData {
}
