/*
 * Read-only collection whose values can also be looked up by key, with keys enumerable.
 */
package nl.zendefen.core.collections;

public interface IReadOnlyIndexedCollection<EIndex, EVal> extends IReadOnlyCollection<EVal> {

    boolean containsKey(EIndex key);

    EVal getByKey(EIndex key);

    Iterable<EIndex> getKeys();
    
}
