package nl.zendefen.graphics.gles.blit;

/**
 * Interface that can be used to changed the values of the attributes within a blit call.<br>
 */
public interface IBlitAttributesUpdater 
{
	/**
	 * Update the blit attributes<br>
	 * <br>
	 * @param dest Destination
	 * @return true if attributes have been updated, else false
	 */
	public boolean updateBlitAttributes(float[] dest);
}
