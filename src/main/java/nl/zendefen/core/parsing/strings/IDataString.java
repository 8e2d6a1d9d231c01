/*
 * Pairs a raw text string with the object parsed from it.
 */
package nl.zendefen.core.parsing.strings;

public interface IDataString {

    String getString();

    Object getParsedObject();

}
