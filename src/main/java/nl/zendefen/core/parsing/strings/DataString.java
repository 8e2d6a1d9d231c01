/*
 * Holds a piece of text together with the object parsed from it and exposes both through
 * IDataString. Both fields are final and set once in the constructor. requireNonNull rejects a
 * null text with a NullPointerException, while the parsed object is stored as given, so it may be
 * null.
 */
package nl.zendefen.core.parsing.strings;

import java.util.Objects;

public class DataString implements IDataString {

    //Text and parsed object
    private final String text;
    private final Object object;

    //======================================================================================================================
    //Construction + interface
    //======================================================================================================================

    public DataString(String str, Object obj){

        this.text = Objects.requireNonNull(str);
        this.object = obj;

    }

    //======================================================================================================================
    //IDataString implementation
    //======================================================================================================================

    public String getString(){ return this.text; }

    public Object getParsedObject(){ return this.object; }

}
