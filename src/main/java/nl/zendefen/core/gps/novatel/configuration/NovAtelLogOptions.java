/*
 * Describes how one log is triggered: once, on new data, on change, or on a time period with an
 * optional offset and a hold flag. Factories set the trigger and fields in one call, and the
 * setters keep the rule that offset is non-null only while period is non-null.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.enums.LogTrigger;
import nl.zendefen.core.utils.json.SerializableBase;

public class NovAtelLogOptions extends SerializableBase {
	/**
	 * A bare instance is ONCE with no period, no offset and hold off.
	 */
	private LogTrigger trigger = LogTrigger.ONCE;
	private Float period;
	private Float offset;
	private boolean hold = false;
	
	public NovAtelLogOptions() { }
	
	/**
	 * period is a primitive float, so the boxed field is never null here and any offset meets the
	 * period rule.
	 */
	public static NovAtelLogOptions onTime(final float period, final Float offset, final boolean hold) {
		NovAtelLogOptions logOpts = new NovAtelLogOptions();
		logOpts.trigger = LogTrigger.ONTIME;
		logOpts.period = period;
		logOpts.offset = offset;
		logOpts.hold = hold;
		return logOpts;
	}
	
	public static NovAtelLogOptions onTime(final float period, final Float offset){
		return onTime(period, offset, false);
	}
	
	public static NovAtelLogOptions onTime(final float period){
		return onTime(period, null, false);
	}
	
	public static NovAtelLogOptions onNew() {
		NovAtelLogOptions logOpts = new NovAtelLogOptions();
		logOpts.trigger = LogTrigger.ONNEW;
		return logOpts;
	}
	
	public static NovAtelLogOptions once() {
		NovAtelLogOptions logOpts = new NovAtelLogOptions();
		logOpts.trigger = LogTrigger.ONCE;
		return logOpts;
	}
	
	public static NovAtelLogOptions onChanged() {
		NovAtelLogOptions logOpts = new NovAtelLogOptions();
		logOpts.trigger = LogTrigger.ONCHANGED;
		return logOpts;
	}

	public LogTrigger getTrigger() {
		return trigger;
	}

	/**
	 * Changing the trigger leaves period and offset untouched.
	 */
	public void setTrigger(LogTrigger trigger) {
		this.trigger = Objects.requireNonNull(trigger);
	}

	public Float getPeriod() {
		return period;
	}

	/**
	 * Clearing the period also clears offset, so an offset never remains without a period.
	 */
	public void setPeriod(Float period) {
		this.period = period;
		if(period == null){
			offset = null;
		}
	}

	public Float getOffset() {
		return offset;
	}

	/**
	 * A non-null offset with no period throws IllegalStateException; null is always accepted.
	 */
	public void setOffset(final Float offset) {
		if(offset != null && period == null){
			throw new IllegalStateException("Period must be set to a non-null value before offset can be set!");
		}
		
		this.offset = offset;
	}

	public boolean getIsHeld() {
		return hold;
	}

	public void setIsHeld(boolean hold) {
		this.hold = hold;
	}
}
