/*
 * Holds three integers given to the constructor and exposes them read-only. There are no setters
 * and no range check, so zero or negative values pass through unchanged.
 */
package nl.zendefen.mms.core.protocol.datastructures;

public class PreviewRequestParameters {
	private int width = 0;
	private int height = 0;
	private int max_fps = 0;
	
	public PreviewRequestParameters(int width, int height, int max_fps) {
		this.width = width;
		this.height = height;
		this.max_fps = max_fps;
	}
	
	public int getMaxFPS() {
		return this.max_fps;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
}
