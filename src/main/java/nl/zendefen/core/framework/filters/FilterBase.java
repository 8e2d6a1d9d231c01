/*
 * Implements the pass decision once for all filters: a subclass supplies only testCondition, and
 * this base applies the enabled switch and the REQUIRE or DENY style on top of it. Both settings
 * are mutable bean properties that default to enabled and REQUIRE.
 */
package nl.zendefen.core.framework.filters;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 *
 * IFilter base class, manages some of the basic functionality of implementing this interface.
 *
 * @param <T> The type of the object that is passed through the filter.
 */
public abstract class FilterBase<T> extends SerializableBase
		implements IFilter<T> {
	private final static String logtag = "FilterBase";
	private FilterType filter_style = FilterType.REQUIRE;
	private Boolean filter_enabled = true;

	/**
	 *
	 * Getter of filter style
	 * @return
	 */
	public FilterType getFilter_style() {
		return filter_style;
	}

	/**
	 *
	 * Setter of filter style
	 * @param filter_style
	 */
	public void setFilter_style(FilterType filter_style) {
		this.filter_style = Objects.requireNonNull(filter_style);
	}

	/**
	 * Whether the filter has been enabled
	 * @return
	 */
	public boolean getIsEnabled() {
		return filter_enabled;
	}

	/**
	 * Setter of whether to enable the filter
	 * @param isEnabled
	 */
	public void setIsEnabled(boolean isEnabled) {
		filter_enabled = isEnabled;
	}

	@Override
	public boolean isAllowed(T object) {
		// A disabled filter passes everything without calling testCondition.
		if(!filter_enabled) {
			/* Filter is disabled, so pass object through */
			return true;
		}

		/*
			Calculate whether object passes filter condition
			Condition depends on actual filter implementation
		 */
		boolean res = testCondition(object);

		// REQUIRE keeps the condition's result and DENY inverts it, so a condition that returns
		// true passes under REQUIRE and is rejected under DENY.
		switch(filter_style) {
			case REQUIRE:
				break;
			case DENY:
				res = !res;
				break;
			// Any other style rejects the object rather than pass it.
			default:
				/* This should be impossible to happen */
				Logger.warning(logtag, "Bad filter rule type " + filter_style + "! Not passing through object!");
				res = false;
				break;
		}

		return res;
	}


	/**
	 * Method where actual filter condition should be implemented.
	 */
	protected abstract boolean testCondition(T object);
}
