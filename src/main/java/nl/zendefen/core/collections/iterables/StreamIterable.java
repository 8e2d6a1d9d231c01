/*
 * Presents a java.util.stream.Stream as an Iterable, so it can be used in a for-each loop. Like the
 * stream itself it can be iterated only once.
 */
package nl.zendefen.core.collections.iterables;

import java.util.Iterator;
import java.util.stream.Stream;

public class StreamIterable<T> implements Iterable<T> {
    private final Stream<T> stream;

    public StreamIterable(Stream<T> stream) {
        this.stream = stream;
    }

    @Override
    public Iterator<T> iterator() {
        return stream.iterator();
    }
}
