/*
 * A read-only tree node: a value and the child nodes below it.
 */
package nl.zendefen.core.collections.trees.interfaces.nodes.base;

import nl.zendefen.core.collections.IReadOnlyCollection;

public interface IReadOnlyAbstractTreeNode<T> {
    T getValue();

    IReadOnlyCollection<IReadOnlyAbstractTreeNode<T>> getChildrenAbstract();
}
