/*
 * Wraps a configuration frame whose payload holds a version byte, a layer bit mask and, from byte
 * 4 on, a run of packed key/value configuration items. The constructor lets the base class parse
 * the frame, then requires the 4-byte header so the accessors can index it directly. The version
 * and layer flags are read and written in place in the payload. getConfigItems walks the items,
 * using each item's own key to find where the next one starts.
 */
package nl.zendefen.core.gps.ubx.protocol.cfg;

import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;

/**
 * The {@code UBX-CFG-VALSET} frame.
 */
public class CfgValSet extends UBXFrame
{

	public static final String FRAMETYPE = "UbxCfgValSet";
	
	/**
	 * Version byte values. fromByte maps a raw byte back to a constant and throws
	 * IllegalArgumentException for anything other than 0 or 1, so getVersion throws on such a
	 * payload.
	 */
	public enum ValSetVersion
	{
		SINGLE((byte)0),
		TRANSACTION((byte)1);
		
		public final byte value;
		
		private ValSetVersion(byte value) 
		{
			this.value = value;
		}
		
		
		public static ValSetVersion fromByte(byte value) 
		{
			for(ValSetVersion vsv : values())
				if(vsv.value == value)
					return vsv;
			
			throw new IllegalArgumentException("Invalid ValSetVersion!");
		}
	}
	
	

	public static final int FIELDOFFSET_VERSION = 0;
	public static final int FIELDOFFSET_LAYERS = 1;

	public static final int GROUPOFFSET_DATA = 4;
	
	
	public static final int MAX_CONFIG_PAIRS = 64;
	
	/**
	 * Bit positions inside the layers byte: for example, flags 0b101 mean RAM and flash are set
	 * and BBR is clear.
	 */
	public static final int BITOFFSET_LAYERS_RAM = 0;
	public static final int BITOFFSET_LAYERS_BBR = 1;
	public static final int BITOFFSET_LAYERS_FLASH = 2;
	
	

	
	
	public CfgValSet(byte[] frameBuffer, int bufOffset) throws FrameParserException
	{
		super(frameBuffer, bufOffset);
		
		byte[] pl = getPayload();
		if(pl.length < 4)
			throw new IncompleteFrameException(FRAMETYPE, pl.length, 4);
	}

    
    public ValSetVersion getVersion()
    {
    	return ValSetVersion.fromByte(ubx_payload[FIELDOFFSET_VERSION]);
    }
    
    public void setVersion(ValSetVersion value)
    {
    	ubx_payload[FIELDOFFSET_VERSION] = Objects.requireNonNull(value).value;
    }
    
    public byte getLayersFlags()
    {
    	return ubx_payload[FIELDOFFSET_LAYERS];
    }
    
    public void setLayersFlags(byte value)
    {
    	ubx_payload[FIELDOFFSET_LAYERS] = value;
    }
    
    public boolean getFlashesFlash()
    {
    	return (getLayersFlags() & (1 << BITOFFSET_LAYERS_FLASH)) != 0;
    }
    
    public boolean getFlashesRAM()
    {
    	return (getLayersFlags() & (1 << BITOFFSET_LAYERS_RAM)) != 0;
    }

    public boolean getFlashsesBBR()
    {
    	return (getLayersFlags() & (1 << BITOFFSET_LAYERS_BBR)) != 0;
    }
    
    /**
     * Does a read-modify-write of one bit. Clearing the bit first makes the call idempotent:
     * setting bit 1 on 0b101 gives 0b111, clearing it again gives 0b101, and the other layer bits
     * are never touched.
     */
    private void setFlashFlag(int bitOffset, boolean flag)
    {
    	byte b = getLayersFlags();
    	
    	int bitMask = 1 << bitOffset;
    	b &= ~bitMask; // Clear the flag.
    	if(flag)
    		b |= bitMask; // Set the flag if desired.
    	
    	setLayersFlags(b);
    }
    
    
    public void setFlashesFlash(boolean flag)
    {
    	setFlashFlag(BITOFFSET_LAYERS_FLASH, flag); 
    }
    
    public void setFlashesBBR(boolean flag)
    {
    	setFlashFlag(BITOFFSET_LAYERS_BBR, flag); 
    }
    
    public void setFlashesRAM(boolean flag)
    {
    	setFlashFlag(BITOFFSET_LAYERS_RAM, flag); 
    }
    
    
    public ConfigurationItem[] getConfigItems()
    {
    	ArrayList<ConfigurationItem> items = new ArrayList<>();
    	
    	// The step is taken from each item's key, so items of different widths are stepped over
    	// correctly. A payload of exactly 4 bytes yields an empty array. If fewer than five bytes
    	// remain at a step, the ConfigurationItem constructor throws. The returned items read
    	// ubx_payload itself rather than a copy.
    	for(int i=GROUPOFFSET_DATA; i<ubx_payload.length; )
    	{
    		ConfigurationItem ci = new ConfigurationItem(ubx_payload, i);
    		items.add(ci);
    		
    		// Skip past the item.
    		i += ci.getEntrySizeBytes();
    	}
    	
    	
    	ConfigurationItem[] arr = new ConfigurationItem[items.size()];
    	items.toArray(arr);
    	
    	return arr;
    }
    
}
