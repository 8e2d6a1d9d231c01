/*
 * Fills a blit attribute array with fixed values: four groups of five floats. The last two floats
 * of each group are the pairs that PTZBlitAttributesUpdater rewrites, and here they hold (1,0),
 * (1,1), (0,1) and (0,0).
 */
package nl.zendefen.graphics.gles.blit;

import java.util.Objects;

public class DefaultBlitAttributesUpdater implements IBlitAttributesUpdater
{
	public DefaultBlitAttributesUpdater()
	{
		/* Nothing to do */
	}

	@Override
	public boolean updateBlitAttributes(float[] dest) 
	{
		Objects.requireNonNull(dest);
		// Any other length throws before anything is written, so the array is never partly filled.
		if (dest.length != 20)
			throw new IllegalArgumentException("Blit attributes array must consist of 20 attributes!");
		
        dest[0] =  1.0f; dest[1] =  1.0f; dest[2]  = 0.0f; dest[3] = 1.0f; dest[4] = 0.0f; dest[5] = 1.0f; 
        dest[6] = -1.0f; dest[7] =  0.0f; dest[8]  = 1.0f; dest[9] = 1.0f; dest[10] = -1.0f; dest[11] = -1.0f; 
        dest[12] =  0.0f; dest[13] =  0.0f; dest[14]  = 1.0f; dest[15] = -1.0f; dest[16] = 1.0f; dest[17] = 0.0f; 
        dest[18] =  0.0f; dest[19] =  0.0f;
		return true;
	}
}
