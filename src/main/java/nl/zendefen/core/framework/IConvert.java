/*
 * Pairs an encode from the source type to the destination type with its inverse, decode.
 */
package nl.zendefen.core.framework;

public interface IConvert<TSrc, TDst> {
	TDst encode(TSrc decoded);
	TSrc decode(TDst encoded);
}
