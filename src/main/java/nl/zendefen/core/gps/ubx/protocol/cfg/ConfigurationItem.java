/*
 * Reads one configuration entry in place from a shared byte array: a 4-byte little-endian key
 * followed by a value whose width is coded in the key itself. Every getter decodes the key afresh
 * from the buffer, so later writes to the array show through. getEntrySizeBytes lets a caller step
 * from one packed entry to the next.
 */
package nl.zendefen.core.gps.ubx.protocol.cfg;

import java.util.Objects;

import nl.zendefen.core.utils.Binary;

public class ConfigurationItem
{

	public static final int BIT_MASK_KEY_DATASIZE = 0b111;
	public static final int BIT_MASK_KEY_GROUP_ID = 0xff;
	public static final int BIT_MASK_KEY_ID = 0xfff;
	
	public static final int BIT_COUNT_KEY_DATASIZE = 3;
	public static final int BIT_COUNT_KEY_GROUP_ID = 8;
	public static final int BIT_COUNT_KEY_ID = 12;
	
	/**
	 * Key layout: bits 28-30 hold the size code, bits 16-23 the group id and bits 0-11 the id. For
	 * example, key 0x20110021 gives size code 2 (one byte), group 0x11 and id 0x021, so the entry
	 * spans 5 bytes.
	 */
	public static final int BIT_OFFSET_KEY_DATASIZE = 28;
	public static final int BIT_OFFSET_KEY_GROUP_ID = 16;
	public static final int BIT_OFFSET_KEY_ID = 0;
	
	
	public enum DataSize
	{
		OneBit((byte)1),
		OneByte((byte)2),
		TwoBytes((byte)3),
		FourBytes((byte)4),
		EightBytes((byte)5);
		
		
		public final byte value;
		
		
		private DataSize(byte value)
		{
			this.value = value;
		}
		
		
		
		public int getSizeBytes()
		{
			switch(this)
			{
			// A one-bit value still takes a whole byte in the buffer, so it counts as 1 toward the
			// entry size.
			case OneBit:
			case OneByte:
				return 1;
			case TwoBytes:
				return 2;
			case FourBytes:
				return 4;
			case EightBytes:
				return 8;
			default:
				return -1;
			}
		}
		
		
		
		public static DataSize fromByte(byte b)
		{
			for(DataSize ds : values())
				if(ds.value == b)
					return ds;
			
			throw new IllegalArgumentException("Invalid DataSize value!");
		}
	}
	
	
	public static final int FIELDOFFSET_KEY = 0;
	public static final int FIELDOFFSET_VALUE = 4;

	
	
	private byte[] buff;
	private int offset;
	
	

	public ConfigurationItem(byte[] buffer, int offset)
	{
		buff = Objects.requireNonNull(buffer);
		
		// Only the four key bytes plus one value byte are checked here, because the value width is
		// not known until the key is read.
		if(buff.length - offset < 5)
			throw new IllegalArgumentException("ConfigurationItems must at least consist of five bytes!");
			
		this.offset = offset;
	}
	
	
	
	public byte[] getKeyBytes()
	{
		byte[] kb = new byte[4];
		
		System.arraycopy(buff, offset, kb, 0, 4);
		return kb;
	}
	
	public int getKeyInt()
	{
		return Binary.readInt32LE(buff, offset + FIELDOFFSET_KEY);
	}
	
	public DataSize getValueSize()
	{
		int keyInt = getKeyInt();
		int size = (keyInt >> BIT_OFFSET_KEY_DATASIZE) & BIT_MASK_KEY_DATASIZE;
		return DataSize.fromByte((byte) size);
	}
	
	public int getValueSizeBytes()
	{
		return getValueSize().getSizeBytes();
	}
	
	public int getEntrySizeBytes()
	{
		return getValueSizeBytes() + FIELDOFFSET_VALUE;
	}
	
	
	public byte getGroupId()
	{
		int ikey = getKeyInt();
		int group = (ikey >> BIT_OFFSET_KEY_GROUP_ID) & BIT_MASK_KEY_GROUP_ID;
		return (byte) group;
	}

	public short getId()
	{
		int ikey = getKeyInt();
		int id = (ikey >> BIT_OFFSET_KEY_ID) & BIT_MASK_KEY_ID;
		return (short) id;
	}
	
	public byte[] getValue()
	{
		int size = getValueSizeBytes();
		byte[] value = new byte[size];
		
		System.arraycopy(this.buff, offset + FIELDOFFSET_VALUE, value, 0, size);
		return value;
	}
}
