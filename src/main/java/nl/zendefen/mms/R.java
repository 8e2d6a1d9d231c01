package nl.zendefen.mms;

public final class R 
{
	private R() { /* Prevent instantiation */ }
}
