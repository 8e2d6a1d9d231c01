/*
 * Lets an iterator be used in a for-each loop and a try-with-resources block. iterator() returns
 * the same instance every time, so it can be walked once, and after close it returns null.
 */
package nl.zendefen.core.collections.iterables;

import java.util.Iterator;
import java.util.Objects;

public class DisposableIteratorWrapper<T> implements Iterable<T>, AutoCloseable {

    private Iterator<T> iterator;

    public DisposableIteratorWrapper(Iterator<T> iterator) {
        this.iterator = Objects.requireNonNull(iterator);
    }

    @Override
    public void close() throws Exception {
        this.iterator = null;
    }

    @Override
    public Iterator<T> iterator() {
        return iterator;
    }

}
