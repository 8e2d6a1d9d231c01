/*
 * Decides whether a new position is far enough from the last accepted one to trigger an action.
 * Each submitted position is converted to radians and compared, by Haversine distance in meters,
 * with the position of the last trigger rather than the previous submission, so small steps add up
 * until the threshold is reached. It also counts triggers and sums the distances that caused them.
 */
package nl.zendefen.core.gps;

import java.util.Objects;

import nl.zendefen.core.gps.math.Haversine;
import nl.zendefen.core.math.AngleUnit;

public class DistanceTrigger {
	private double cfg_min_dist_meters = 5.0;
	private boolean cfg_initial_trigger = true;
	
	private WGS84 last_trigger = null;
	private WGS84 last_pos = null;
	
	private long stat_trigger_count = 0;
	private double stat_dist_recorded_meters = 0.0;
	
	public DistanceTrigger(double min_dist_meters, boolean initial_trigger) {	
		this.setMinDistanceMeters(min_dist_meters);
		this.setEnableInitialTrigger(initial_trigger);
	}
	
	public double getMinDistanceMeters() {
		return this.cfg_min_dist_meters;
	}
	
	public void setMinDistanceMeters(double min_dist_meters) {
		if(min_dist_meters < 0) {
			throw new IllegalArgumentException("Minimum trigger distance must be zero or greater!");
		}
		
		this.cfg_min_dist_meters = min_dist_meters;
	}
	
	public boolean getEnableInitialTrigger() {
		return this.cfg_initial_trigger;
	}
	
	public void setEnableInitialTrigger(boolean enabled) {
		this.cfg_initial_trigger = enabled;
	}
	
	public boolean submitLocation(WGS84 position) {
		Objects.requireNonNull(position);
		
		// Must be computed before last_trigger is set below, because that assignment would make
		// the first position look like a later one.
		boolean initial_trigger = this.last_trigger == null && this.cfg_initial_trigger == true;
		
		// Set new last position
		if(position.unit != AngleUnit.RADIANS) {
			position = position.convertTo(AngleUnit.RADIANS);
		}
		
		this.last_pos = position;
		
		// The first submitted position becomes the reference point.
		if(last_trigger == null) {
			// With the initial trigger disabled, the first position only becomes the anchor. Its
			// distance to itself is 0, so it returns false unless the minimum is 0.
			last_trigger = position;
		}
		
		// Check whether we can trigger.
		if(initial_trigger == false) {
			double dist_meters = Haversine.calculateDistanceM(last_trigger, position);
			
			if(dist_meters < this.cfg_min_dist_meters) {
				return false;
			}
			
			// Example with a 5 m minimum: after the anchor, a point 3 m away returns false and
			// leaves the anchor in place. A point 6 m from the anchor then triggers, adds 6 to the
			// recorded distance and becomes the new anchor. The initial trigger adds nothing to
			// the recorded distance.
			this.stat_dist_recorded_meters += dist_meters;
		}
		
		// Yes; trigger
		this.stat_trigger_count++;
		this.last_trigger = position;
		
		return true;
	}
	
	public long getTriggerCount() {
		return this.stat_trigger_count;
	}
	
	public double getRecordedDistanceMeters() {
		return this.stat_dist_recorded_meters;
	}
	
	public double getDistanceSinceLastMeters() {
		if(last_trigger == null || last_pos == null) {
			return 0;
		}
		
		// Distance between the last trigger and the latest submitted position, which is 0 right
		// after a trigger.
		return Haversine.calculateDistanceM(last_trigger, last_pos);
	}
}
