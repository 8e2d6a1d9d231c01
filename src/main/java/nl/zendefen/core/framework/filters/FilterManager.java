/*
 * Combines a list of filters with a logical AND: an object is allowed only if every filter allows
 * it, checked in list order and stopping at the first rejection. Null is rejected up front unless
 * allowNull is set.
 */
package nl.zendefen.core.framework.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 *
 * Manages filters belonging to one object.
 * Passes incoming objects through the managed filters, and returns the result.
 *
 * @param <T> Type of the object that is passed through the filters.
 */
public class FilterManager<T> {
	private final static String logtag = "FilterManager";
	private List<IFilter<T>> filters = new ArrayList<IFilter<T>>();
	private boolean allowNull = false;

	/**
	 * Default constructor
	 */
	public FilterManager() {
	}

	/**
	 * Constructor, sets the filters
	 * @param filters
	 */
	public FilterManager(Collection<? extends IFilter<T>> filters) {
		// The filters are copied into this manager's own list, so later changes to the given
		// collection do not show up here.
		this.filters.addAll(Objects.requireNonNull(filters));
	}

	/**
	 * Getter for the filters
	 * @return
	 */
	public List<IFilter<T>> getFilters() {
		// This returns the live list, so callers can add or remove filters through it.
		return filters;
	}

	/**
	 * Getter for whether null is allowed
	 * @return
	 */
	public boolean getAllowNull() {
		return allowNull;
	}

	/**
	 * Setter for whether null is allowed
	 * @param allowNull
	 */
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	/**
	 * Runs the object through the filters
	 * @param object
	 * @return
	 */
	public boolean isAllowed(T object) {
		// With allowNull set, null still reaches every filter, and each filter must handle it.
		if (object == null && !allowNull)
			return false;

		for (IFilter<T> f : filters) {
			boolean isAllowedByFilter;
			// A filter that throws counts as a rejection, and the remaining filters are skipped.
			try {
				isAllowedByFilter = f.isAllowed(object);
			} catch (Exception ex) {
				Logger.error(logtag, "Object filter threw exception! " + ex);
				Logger.warning(logtag, "As a result of the aforementioned exception, the item will not be allowed");
				return false;
			}

			if (!isAllowedByFilter)
				return false;
		}

		// An empty filter list allows every object that passed the null check.
		return true;
	}
}
