package nl.zendefen.core;

/** Empty resources class. */
public final class R {
    private R() {}
}
