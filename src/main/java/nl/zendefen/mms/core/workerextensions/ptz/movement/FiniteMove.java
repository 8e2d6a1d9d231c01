/*
 * Models an absolute or relative PTZ move toward a fixed end position at constant speed,
 * estimating progress from elapsed wall-clock time rather than device feedback. The constructor
 * validates and prepares inputs and starts the clock; getCurrentPosition interpolates each axis
 * from that clock, and hasFinished reuses it to decide whether every axis has reached its end.
 * Speeds for X and Y are scaled by 360 into degrees per second, while zoom speed is used as is.
 */
package nl.zendefen.mms.core.workerextensions.ptz.movement;

import java.util.Objects;

import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.IPTZSpeed;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZPosition;
import nl.zendefen.mms.core.protocol.datastructures.ptz.PTZSpeed;

/**
 * Represents a PTZ move with a defined end position and speed.
 * Speeds for the X and Y axes are fractions of a full turn (360 degrees) per second,
 * zoom speed is given in positional units per second.
 * @see PTZSpeed
 */
public class FiniteMove implements IPTZMove {
	private static final String logtag = "FiniteMove";
	
	private final PTZPosition pos_start;
	private final PTZPosition pos_end;
	
	private final PTZMoveType move_type;
	private final PTZSpeed speed;
	
	/**
	 * Set once in the constructor, so timing counts from object creation, not from the first poll.
	 */
	private long time_start_nanos;

	public FiniteMove(PTZPosition start, PTZPosition end, PTZMoveType type, PTZSpeed speed) {
		this.pos_start = Objects.requireNonNull(start);
		this.pos_end = Objects.requireNonNull(end);
		
		this.move_type = Objects.requireNonNull(type);
		
		// This class is designed to implement ABSOLUTE and RELATIVE moves. Other moves cannot be used.
		if(type != PTZMoveType.Absolute && type != PTZMoveType.Relative)
		{
			throw new IllegalArgumentException("Illegal move type for FiniteMove!");
		}
		
		// Make sure you aren't trying to move a rotational axis to a defined position without specifying a speed
		if(end.hasX() && !speed.hasX())
		{
			throw new IllegalArgumentException("X position is set without specifying a speed!");
		}
		if(end.hasY() && !speed.hasY())
		{
			throw new IllegalArgumentException("Y position is set without specifying a speed!");
		}
		if(end.hasZoom() && !speed.hasZoom())
		{
			throw new IllegalArgumentException("Zoom position is set without specifying a speed!");
		}
		
		// Start, end and speed are stored by reference, so the normalization calls below act on
		// the caller's own objects.
		this.speed = Objects.requireNonNull(speed);
		
		// Normalizes, if necessary.
		this.speed.clipXYFraction();
		
		// Only absolute moves normalize start and end; relative moves keep their values unchanged.
		if(type == PTZMoveType.Absolute)
		{
			start.normalizeDegrees();
			end.normalizeDegrees();
		}
		
		this.time_start_nanos = System.nanoTime();
	}

	@Override
	public PTZMoveType getType() {
		return this.move_type;
	}

	@Override
	public IPTZPosition getStartPosition() {
		return pos_start;
	}

	@Override
	public IPTZPosition getEndPosition() {
		return this.pos_end;
	}

	@Override
	public IPTZSpeed getSpeed() {
		return this.speed;
	}

	@Override
	public IPTZPosition getCurrentPosition() {
		// Each axis is skipped when the end lacks it or equals the start, keeping the cloned start
		// value. Otherwise the axis advances 360 × speed × seconds and is clamped to the
		// start-to-end distance, with the sign taken from the speed. Example: X from 10 to 40 at
		// 0.05 gives 18 degrees per second; after 1 s x is 28, and after 2 s the 36 is clamped to
		// 30, giving 40. With speed -0.05 the clamp is -30, giving -20.
		double run_time_ns = (double)(System.nanoTime() - this.time_start_nanos);
		double run_time_s = run_time_ns * (1.0 / 1.0e9);
		
		PTZPosition new_pos = this.pos_start.clone();
		
		if(pos_end.hasX() && pos_end.getX() != pos_start.getX())
		{
			double new_x_pos = 0.0;
			double deltaSpeed = this.speed.getX();   // v_s
			double deltaPos_max = this.pos_end.getX() - this.pos_start.getX(); // x_end - x_start
			
			if(deltaPos_max < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			
			if(deltaSpeed < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			// v_t = 360.0 * v_s * t
			double deltaPos = 360.0 * deltaSpeed * run_time_s;
			if(Math.abs(deltaPos) > Math.abs(deltaPos_max))
			{
				deltaPos = deltaPos_max;
			}
			
			new_x_pos = this.pos_start.getX() + deltaPos;
			
			new_pos.setX(new_x_pos);
		}
		
		if(pos_end.hasY() && this.pos_start.getY() != this.pos_end.getY())
		{
			double new_y_pos = 0.0;
			double deltaSpeed = this.speed.getY();   // v_s
			double deltaPos_max = this.pos_end.getY() - this.pos_start.getY(); // y_end - y_start
			
			if(deltaPos_max < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			
			if(deltaSpeed < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			// v_t = 360.0 * v_s * t
			double deltaPos = 360.0 * deltaSpeed * run_time_s;
			if(Math.abs(deltaPos) > Math.abs(deltaPos_max))
			{
				deltaPos = deltaPos_max;
			}
			
			new_y_pos = this.pos_start.getY() + deltaPos;
			new_pos.setY(new_y_pos);
		}
		
		// Zoom has no 360 factor: speed is positional units per second, e.g. 0.2 over 3 s moves
		// 0.6.
		if(pos_end.hasZoom() && this.pos_start.getZoom() != this.pos_end.getZoom())
		{
			double new_zoom_pos = 0.0;
			double deltaSpeed = this.speed.getZoom();   // v_s
			double deltaPos_max = this.pos_end.getZoom() - this.pos_start.getZoom(); // zoom_end - zoom_start
			
			if(deltaPos_max < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			
			if(deltaSpeed < 0.0)
			{
				deltaPos_max = -deltaPos_max;
			}
			// v_t = v_s * t
			double deltaPos = deltaSpeed * run_time_s;
			if(Math.abs(deltaPos) > Math.abs(deltaPos_max))
			{
				deltaPos = deltaPos_max;
			}
			
			new_zoom_pos = this.pos_start.getZoom() + deltaPos;
			new_pos.setZoom(new_zoom_pos);
		}
		
		return new_pos;
	}

	@Override
	public boolean hasFinished() {
		// An axis counts as unfinished only while the remaining distance to the end has the same
		// sign as its speed, so zero speed or an axis missing from the end counts as finished.
		// Each axis is checked only if the previous one finished, so the result is the AND of all
		// three. In the -0.05 example above, x is -20 and the remaining distance is +60 against a
		// negative speed, so X counts as finished.
		IPTZPosition new_pos = this.getCurrentPosition();
		
		boolean has_finished_x = true;
		double x_dist = 0.0;
		if(pos_end.hasX())
		{
			x_dist = this.pos_end.getX() - new_pos.getX();
			if(this.speed.getX() < 0.0 && x_dist < 0.0)
			{
				has_finished_x = false;
			} else if(this.speed.getX() > 0.0 && x_dist > 0.0) {
				has_finished_x = false;
			}
		}
		
		boolean has_finished_y = has_finished_x;
		double y_dist = 0.0;
		if(has_finished_y && pos_end.hasY())
		{
			y_dist = this.pos_end.getY() - new_pos.getY();
			if(this.speed.getY() < 0.0 && y_dist < 0.0)
			{
				has_finished_y = false;
			} else if(this.speed.getY() > 0.0 && y_dist > 0.0) {
				has_finished_y = false;
			}
		}
		
		boolean has_finished_zoom = has_finished_y;
		double zoom_dist = 0.0;
		if(has_finished_zoom && pos_end.hasZoom())
		{
			zoom_dist = this.pos_end.getZoom() - new_pos.getZoom();
			if(this.speed.getZoom() < 0.0 && zoom_dist < 0.0)
			{
				has_finished_zoom = false;
			} else if(this.speed.getZoom() > 0.0 && zoom_dist > 0.0) {
				has_finished_zoom = false;
			}
		}
		
		
		return has_finished_zoom;
	}

	@Override
	public String toString() {
		// The move type prints its wire string, e.g. PTZ_MOVE_ABSOLUTE, via PTZMoveType.toString.
		String ret_string  = this.move_type.toString() + " from:  " + this.pos_start.toString();
			   ret_string += " to: " + this.pos_end.toString();
			   ret_string += " with speed: " + this.speed.toString();
		
		return ret_string;
	}
}
