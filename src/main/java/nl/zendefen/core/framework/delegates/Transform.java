/*
 * Maps one argument to a result without declaring checked exceptions.
 */
package nl.zendefen.core.framework.delegates;

/**
 * Lambda interface for delegate function that accepts a single parameter and transforms it
 * @param <TSrc>
 * @param <TDst>
 */
public interface Transform<TSrc, TDst> {
	TDst transform(TSrc arg);
}
