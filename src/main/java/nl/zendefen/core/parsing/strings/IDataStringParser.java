/*
 * Declares a text parser that produces an IDataString; parse may throw any Exception.
 */
package nl.zendefen.core.parsing.strings;

public interface IDataStringParser {

    String getPreamble();

    IDataString parse(String str) throws Exception;

}
