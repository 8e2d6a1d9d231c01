/*
 * Rewrites only the pairs at indices 3-4, 8-9, 13-14 and 18-19 of a 20-float blit array, and
 * leaves the other twelve entries as they are. The pairs span a square of side 1/zoom, centred on
 * 0.5 and moved by the shift. setPTZ changes the values that later calls use.
 */
package nl.zendefen.graphics.gles.blit;

import java.util.Objects;

public class PTZBlitAttributesUpdater implements IBlitAttributesUpdater 
{
	private float ptz_zoom_factor;
	private float ptz_shift_x;
	private float ptz_shift_y;
	
	public PTZBlitAttributesUpdater()
	{
		ptz_zoom_factor = 1.0f;
		ptz_shift_x = 0.0f;
		ptz_shift_y = 0.0f;
	}
	
	public PTZBlitAttributesUpdater(float zoom_factor, float shift_x, float shift_y)
	{
		ptz_zoom_factor = zoom_factor;
		ptz_shift_x = shift_x;
		ptz_shift_y = shift_y;
	}
	
	@Override
	public boolean updateBlitAttributes(float[] dest) 
	{
		Objects.requireNonNull(dest);
		if (dest.length != 20)
			throw new IllegalArgumentException("Destination array must consist of 20 elements precisely!");
		
		// Zoom 2 with no shift gives a size of 0.5 and a start of 0.25, so the pairs span 0.25 to
		// 0.75. Zoom 1 with no shift gives the default 0 to 1 pairs. A zoom of 0 makes the size
		// infinite and the results non-finite.
		float tex_coord_size = 1.0f / ptz_zoom_factor;
		float x_start = 0.5f - tex_coord_size * 0.5f + ptz_shift_x;
		float y_start = 0.5f - tex_coord_size * 0.5f + ptz_shift_y;
		dest[18] = x_start;
		dest[19] = y_start;
		
		dest[3] = x_start + tex_coord_size;
		dest[4] = y_start;
		
		dest[13] = x_start;
		dest[14] = y_start + tex_coord_size;
		
		dest[8] = x_start + tex_coord_size;
		dest[9] = y_start + tex_coord_size;
		
		return true;
	}
	
	public void setPTZ(float zoom, float shift_x, float shift_y)
	{
		ptz_zoom_factor = zoom;
		ptz_shift_x = shift_x;
		ptz_shift_y = shift_y;
	}
	
	public float getZoomFactor() { return ptz_zoom_factor; }
	
	public float getShiftX() { return ptz_shift_x; }
	
	public float getShiftY() { return ptz_shift_y; }
}
