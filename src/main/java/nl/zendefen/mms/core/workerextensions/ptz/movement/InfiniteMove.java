/*
 * Models a continuous PTZ move that runs at a constant speed from a start position with no end,
 * estimating its position from elapsed time since construction and never reporting completion. It
 * always reports type Continuous and a null end position.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import java.util.Objects;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

/**
 * Represents PTZ move with an undefined end position, but with a constant
 * speed for the duration that this move is scheduled. It never finishes by itself.
 * @see PTZSpeed
 */
public class InfiniteMove implements IPTZMove {
	private final PTZPosition pos_start;
	
	private final PTZSpeed speed;
	/**
	 * Captured at construction; all later position estimates measure from it.
	 */
	private long nanotime_start;

	public InfiniteMove(PTZPosition start, PTZSpeed speed) {
		this.pos_start = Objects.requireNonNull(start);
		this.speed = Objects.requireNonNull(speed);
		
		// The start is always normalized here, unlike FiniteMove, which normalizes only absolute
		// moves; this acts on the caller's object, since it is stored by reference.
		this.pos_start.normalizeDegrees();
		
		this.nanotime_start = System.nanoTime();
		
		this.speed.clipXYFraction();
	}

	@Override
	public PTZMoveType getType() {
		return PTZMoveType.Continuous;
	}

	@Override
	public IPTZPosition getStartPosition() {
		return this.pos_start;
	}

	@Override
	public IPTZPosition getEndPosition() {
		return null;
	}

	@Override
	public IPTZSpeed getSpeed() {
		return this.speed;
	}

	@Override
	public IPTZPosition getCurrentPosition() {
		double run_time_ns = (double)(System.nanoTime() - this.nanotime_start);
		double run_time_s = run_time_ns * (1.0 / 1_000_000_000.0);
		
		// X and Y advance 360 × speed × seconds with no clamp or wrap, and zoom advances speed ×
		// seconds. Example: X speed 0.1 over 2.5 s adds 90 degrees. An axis without a speed adds
		// 0.
		double y_dist = (speed.hasX()) ? speed.getX() * 360.0 * run_time_s : 0.0;
		double p_dist = (speed.hasY()) ? speed.getY() * 360.0 * run_time_s : 0.0;
		double z_dist = (speed.hasZoom()) ? speed.getZoom() * run_time_s     : 0.0;
		
		PTZPosition ret_val = pos_start.clone();
		
		// All three axes are set unconditionally, so an axis without speed keeps its start value.
		ret_val.setX(ret_val.getX() + y_dist);
		ret_val.setY(ret_val.getY() + p_dist);
		ret_val.setZoom(ret_val.getZoom() + z_dist);
		
		return ret_val;
	}
	
	@Override
	public boolean hasFinished() {
		return false;
	}

	@Override
	public String toString() {
		return "Continuous PTZ move with speed: " + speed.toString();
	}
}
