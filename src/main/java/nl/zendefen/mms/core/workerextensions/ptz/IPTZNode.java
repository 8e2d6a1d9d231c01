/*
 * Contract for one pan-tilt-zoom unit identified by a token: it exposes its presets, default speed
 * and timeout, reads or sets its position, and starts absolute, relative or continuous moves or
 * stops them.
 */
package nl.zendefen.mms.core.workerextensions.ptz;

import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

public interface IPTZNode {
	String getToken();
	String getName();
	
	int getMaxPresets();
	IPTZPreset[] getPresets();
	
	PTZSpeed getDefaultSpeed();
	double getDefaultTimeout();

	PTZPosition getPosition();
	void setPosition(PTZPosition pos);

	void moveAbsolute(PTZPosition target, PTZSpeed speed);
	void moveRelative(PTZPosition translation, PTZSpeed speed);
	void moveContinuous(PTZSpeed velocity);

	void moveStop();
}
