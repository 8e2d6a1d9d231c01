/*
 * A named preset position tied to its parent IPTZNode, with calls to move to it and to set it.
 */
package nl.zendefen.mms.core.workerextensions.ptz;

import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;

public interface IPTZPreset {
	String getToken();
	String getName();
	
	IPTZNode getParentNode();
	
	PTZPosition getPosition();
	
	void goTo();
	void set();
}
