/*
 * Lazily maps each element of a source iterator through a converter, one element at a time as next
 * is called, while hasNext simply forwards to the source.
 */
package nl.zendefen.core.collections.iterators.decorators;

import java.util.Iterator;
import java.util.Objects;

public class ConversionIterator<TIn, TOut> implements Iterator<TOut> {

    private final Iterator<TIn> it_src;
    private final Convert<TIn, TOut> convert;

    public ConversionIterator(Iterator<TIn> iterator, Convert<TIn, TOut> convert) {
        this.it_src = Objects.requireNonNull(iterator);
        this.convert = Objects.requireNonNull(convert);
    }

    /**
     * Single-method interface, so a lambda or method reference can serve as the converter.
     */
    public interface Convert<TIn, TOut> {
        TOut convert(TIn in);
    }

    @Override
    public boolean hasNext() {
        return it_src.hasNext();
    }

    @Override
    public TOut next() {
        return convert.convert(it_src.next());
    }

}
