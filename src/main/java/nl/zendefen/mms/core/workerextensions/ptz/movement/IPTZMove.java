/*
 * Common view of a PTZ movement: its type, start, end, speed, a time-based estimate of its current
 * position and whether it is done; FiniteMove covers absolute and relative moves, InfiniteMove
 * continuous ones.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;

public interface IPTZMove {
	PTZMoveType getType();
	
	IPTZPosition getStartPosition();
	IPTZPosition getEndPosition();
	
	IPTZSpeed getSpeed();
	IPTZPosition getCurrentPosition();
	
	boolean hasFinished();
}
