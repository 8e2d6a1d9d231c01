/*
 * Three values along x, y and z: a translation in metres or a rotation in degrees, depending on the
 * setting that holds it.
 */
package nl.zendefen.core.gps.novatel.datastructures;

import nl.zendefen.core.utils.json.SerializableBase;

public class Angles extends SerializableBase {
	public float x;
	public float y;
	public float z;

	public Angles() {
	}

	public Angles(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
