/*
 * Lets a type expose a key of any chosen type through getId.
 */
package nl.zendefen.core.framework;

/**
 *
 * Classes that can be identified by a key.
 * @param <TKey>
 */

public interface IIdentifyable<TKey> {
	TKey getId();
}
