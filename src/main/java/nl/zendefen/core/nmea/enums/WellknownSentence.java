/*
 * Names the sentence identifiers this code recognizes, each holding a text form that matches the
 * constant's own name.
 */
package nl.zendefen.core.nmea.enums;

import java.util.Objects;

/**
 * List of (commonly used) well-known sentences
 */
public enum WellknownSentence {
    GGA("GGA"),
    RMC("RMC"),
    ZDA("ZDA"),
    SMD("SMD"),

    SF("SF"),
    NF("NF");

    public final String sentence;

    WellknownSentence(String sentence_) {
        sentence = Objects.requireNonNull(sentence_);
    }
}
