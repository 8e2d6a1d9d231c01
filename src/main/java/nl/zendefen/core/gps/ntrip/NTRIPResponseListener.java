/*
 * Callbacks through which NTRIPClient reports received bytes, status text, errors and connection
 * lines.
 */
package nl.zendefen.core.gps.ntrip;

public interface NTRIPResponseListener
{
	void OnNTRIPMessage(byte[] msg);
	void OnNTRIPInfo(String msg);
	void OnNTRIPError(String msg);
	void OnNTRIPConnect(String msg);
}
