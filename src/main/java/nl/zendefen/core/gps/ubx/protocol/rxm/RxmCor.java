/*
 * Wraps a parsed UBX frame and reads the RXM-COR payload fields on demand. The constructor lets
 * the superclass parse the frame, then rejects it unless the class and ID match and the payload is
 * exactly 12 bytes, so every getter can index the payload at fixed offsets. Plain fields are read
 * straight from their byte offsets. The 32-bit statusInfo word is re-read on every call and cut
 * into slices by the BITOFFSET/BITLENGTH pairs, which become enums or flags. Each nested enum maps
 * a raw slice value to a constant through fromByte, and toString gathers all of these into a
 * multi-line report.
 */
package nl.zendefen.core.gps.ubx.protocol.rxm;

import nl.zendefen.core.gps.ubx.protocol.MessageClassId;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Binary;

/***
 * Class that represents the UBX RXM-COR frame
 */
public class RxmCor extends UBXFrame
{
	/**
	 * Name of the message.
	 */
	public static final String MESSAGE_NAME = "UBX RXM-COR";

	//Index of field version in in our message payload
	public static final int FIELDOFFSET_VERSION = 0;
	
	//Index of field EbNo in in our message payload
	public static final int FIELDOFFSET_EBNO = 1;
	
	//Index of field statusInfo in in our message payload
	public static final int FIELDOFFSET_STATUSINFO = 4;
	
	//Index of field msgType in in our message payload
	public static final int FIELDOFFSET_MSGTYPE = 8;
	
	//Index of field msgSubType in in our message payload
	public static final int FIELDOFFSET_MSGSUBTYPE = 10;
	
	//Bit offset of field protocol in statusInfo
	public static final int BITOFFSET_STATUS_PROTOCOL = 0;
	
	//Bit length of the field protocol in statusInfo
	public static final int BITLENGTH_STATUS_PROTOCOL = 5;
	
	//Bit offset of field errStatus in statusInfo
	public static final int BITOFFSET_STATUS_ERRSTATUS = 5;
	
	//Bit length of the field BITLENGTH_STATUS_ERRSTATUS in statusInfo
	public static final int BITLENGTH_STATUS_ERRSTATUS = 2;
	
	//Bit offset of field msgUsed in statusInfo
	public static final int BITOFFSET_STATUS_MSGUSED = 7;
	
	//Bit length of the field BITLENGTH_STATUS_MSGUSED in statusInfo
	public static final int BITLENGTH_STATUS_MSGUSED = 2;
	
	//Bit offset of field correctionId in statusInfo
	public static final int BITOFFSET_STATUS_CORRECTIONID = 9;
	
	//Bit length of the field BITLENGTH_STATUS_CORRECTIONID in statusInfo
	public static final int BITLENGTH_STATUS_CORRECTIONID = 16;
	
	//Bit offset of field msgTypeValid in statusInfo
	public static final int BITOFFSET_STATUS_MSGTYPEVALID = 25;
	
	//Bit length of the field BITLENGTH_STATUS_MSGTYPEVALID in statusInfo
	public static final int BITLENGTH_STATUS_MSGTYPEVALID = 1;
	
	//Bit offset of field msgSubTypeValid in statusInfo
	public static final int BITOFFSET_STATUS_MSGSUBTYPEVALID = 26;
	
	//Bit length of the field BITLENGTH_STATUS_MSGSUBTYPEVALID in statusInfo
	public static final int BITLENGTH_STATUS_MSGSUBTYPEVALID = 1;
	
	//Bit offset of field canHandle in statusInfo
	public static final int BITOFFSET_STATUS_MSGINPUTHANDLE = 27;
	
	//Bit length of the field BITLENGTH_STATUS_MSGINPUTHANDLE in statusInfo
	public static final int BITLENGTH_STATUS_MSGINPUTHANDLE = 1;
	
	//Bit offset of field msgEncrypted in statusInfo
	public static final int BITOFFSET_STATUS_MSGENCRYPTED = 28;
	
	//Bit length of the field BITLENGTH_STATUS_MSGENCRYPTED in statusInfo
	public static final int BITLENGTH_STATUS_MSGENCRYPTED = 2;

	//Bit offset of field msgDecrypted in statusInfo
	public static final int BITOFFSET_STATUS_MSGDECRYPTED = 30;
	
	//Bit length of the field BITLENGTH_STATUS_MSGDECRYPTED in statusInfo
	public static final int BITLENGTH_STATUS_MSGDECRYPTED = 2;
	
	
	/***
	 * Enum that represents the various correction data protocols supported by UBX.
	 */
	public enum InputCorrectionDataProtocol
	{
		/**
		 * Indicates that the correction data protocol is unknown. 
		 */
		Unknown((byte)0x00),

		/**
		 * Identifies the correction data protocol as RTCM3.
		 */
		RTCM3((byte)0x01),

		/**
		 * Identifies the correction data protocol as SPARTN.
		 */
		SPARTN((byte)0x02),

		/**
		 * Identifies the correction data protocol as UBX_RXM_PMP.
		 */
		UBX_RXM_PMP((byte)0x1d),
		
		/**
		 * Identifies the correction data protocol as UBX_RXM_QZSSL6.
		 */
		UBX_RXM_QZSSL6((byte)0x1e);



		
		/**
		 * Byte value representation of the enum constant.
		 */
		public final byte value;

		/**
		 * Initializes a new InputCorrectDataProtocol enum constant with a given byte value.
		 * @param value Byte value of the enum constant.
		 */
		private InputCorrectionDataProtocol(byte value)
		{
			this.value = value;
		}

		/**
		 * Linear search over the five constants. Any value the 5-bit protocol slice can hold that
		 * is not listed (for example 3) makes this throw instead of returning Unknown.
		 */
		public static InputCorrectionDataProtocol fromByte(byte b)
		{
			for (InputCorrectionDataProtocol m : InputCorrectionDataProtocol.values())
				if (m.value == b)
					return m;

			// Callers such as getCorrectionDataProtocol and toString let this exception propagate
			// unchanged.
			throw new IllegalArgumentException("Invalid InputCorrectDataProtocol constant!");
		}
	}
	
	/**
	 * Enum that represents the various states within the UBX correction-stream reconstructor and decoder engine.
	 */
	public enum ErrorStatus
	{
		/**
		 * Raw value 0 of the 2-bit errStatus slice. The slice can also yield 3, which no constant
		 * matches, so fromByte throws for it.
		 */
		Unknown((byte)0),
		
		ErrorFree((byte)1),
		
		Erroneous((byte)2);

		/**
		 * Byte value representation of the enum constant.
		 */
		public final byte value;

		/**
		 * Initializes a new ErrorStatus enum constant with a given byte value.
		 * @param value Byte value of the enum constant.
		 */
		private ErrorStatus(byte value) {
			this.value = value;
		}

		/**
		 * Matches on the raw 2-bit value. Unlisted values raise IllegalArgumentException; there is
		 * no fallback constant.
		 */
		public static ErrorStatus fromByte(byte b)
		{
			for (ErrorStatus m : ErrorStatus.values())
				if (m.value == b)
					return m;

			throw new IllegalArgumentException("Invalid ErrorStatus enum constant!");
		}
		
	}

	/***
	 * Enum that represents the states pointing to whether the corresponding data from the correction-stream has been used or not.
	 */
	public enum MessageUsed
	{
		Unknown((byte)0),
		
		NotUsed((byte)1),
		
		Used((byte)2);
		
		/**
		 * Byte value representation of the enum constant.
		 */
		public final byte value;
		
		/**
		 * Initializes a new MessageUsed enum constant with a given byte value.
		 * @param value Byte value of the enum constant.
		 */
		private MessageUsed(byte value)
		{
			this.value = value;
		}
		
		public static MessageUsed fromByte(byte b)
		{
			for (MessageUsed m : MessageUsed.values())
				if (m.value == b)
					return m;

			throw new IllegalArgumentException("Invalid MessageUsed constant!");
		}
		
		
		/**
		 * Reduces the three states to a flag: both Unknown and NotUsed give false.
		 */
		public boolean toBoolean()
		{
			return (this == MessageUsed.Used);
		}
		
		
	}

	
	/***
	 * Enum that represents the encryption of the message. Transparent messages are NOT encrypted and non-transparent messages are encrypted.
	 */
	public enum MessageEncryption
	{
		Unknown((byte)0),
		
		Unencrypted((byte)1),
		
		Encrypted((byte)2);
		
		/**
		 * Byte value representation of the enum constant.
		 */
		public final byte value;
		
		/**
		 * Initializes a new MessageEncrytion enum constant with a given byte value.
		 * @param value Byte value of the enum constant.
		 */
		private MessageEncryption(byte value)
		{ this.value = value; }
		
		/**
		 * Same lookup as the other enums. The value 3 from the 2-bit msgEncrypted slice matches
		 * nothing and throws.
		 */
		public static MessageEncryption fromByte(byte b)
		{
			for (MessageEncryption m : MessageEncryption.values())
				if (m.value == b)
					return m;

			throw new IllegalArgumentException("Invalid MessageEncryption constant!");
		}
	}

	/***
	 * Enum that represents the decryption of the message.
	 */
	public enum MessageDecryption
	{
		Unknown((byte)0),
		
		Undecrypted((byte)1),
		
		Decrypted((byte)2);
		
		/**
		 * Byte value representation of the enum constant.
		 */
		public final byte value;
		
		/**
		 * Initializes a new MessageDecryption enum constant with a given byte value.
		 * @param value Byte value of the enum constant.
		 */
		private MessageDecryption(byte value)
		{
			this.value = value;
		}
		
		/**
		 * Same lookup pattern; a 2-bit value of 3 has no constant and throws.
		 */
		public static MessageDecryption fromByte(byte b)
		{
			for (MessageDecryption m : MessageDecryption.values())
				if (m.value == b)
					return m;

			throw new IllegalArgumentException("Invalid MessageDecryption constant!");
		}
	}



	/**
	 * The UBX RXM-COR message ID.
	 */
	public static final short MESSAGE_ID = 0x34;

	/**
	 * The expected payload size of the UBX RXM-COR frame.
	 */
	public static final int PAYLOAD_SIZE = 12;



	/**
	 * Order matters. The superclass must parse first so that the class, ID and payload exist. The
	 * ID check runs before the size check, so a frame of another type reports a type mismatch
	 * rather than a length error.
	 */
	public RxmCor(byte[] data, int offset) throws FrameParserException
	{
		super(data, offset);

		if (getMessageClassId() != MessageClassId.Rxm.value || getMessageId() != MESSAGE_ID)
			throw new FrameParserException(MESSAGE_NAME, "This UBX frame is not a RXM-COR message!");

		byte[] payload = getPayload();
		// Exact size, not a minimum: the fixed offsets assume 12 bytes, and a longer payload is
		// rejected with the same exception.
		if (payload.length != PAYLOAD_SIZE)
			throw new IncompleteFrameException(MESSAGE_NAME, payload.length, PAYLOAD_SIZE);

	}

	public short getMessageVersion()
	{
		// Unsigned read widens the byte to 0..255 inside a short.
		return Binary.readUInt8(getPayload()[FIELDOFFSET_VERSION]);
	}

	public short getEBNO()
	{
		return Binary.readUInt8(getPayload()[FIELDOFFSET_EBNO]);
	}
	
	public long getStatusInfoFlags()
	{
		// Decoded little-endian into a long so that bit 31 stays positive. Every status getter
		// calls this again instead of caching the value.
		return Binary.readUInt32LE(getPayload(), FIELDOFFSET_STATUSINFO);
	}
	
	public int getMessageType()
	{
		// Meaningful only when getMessageTypeIsValid is true; toString checks that flag first.
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_MSGTYPE);
	}

	public int getMessageSubType()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_MSGSUBTYPE);
	}

	public InputCorrectionDataProtocol getCorrectionDataProtocol()
	{
		// The protocol sits in the lowest bits, so no shift is needed and the mask is (1<<5)-1 =
		// 0x1F. Example: flags 0x1D yield 29, which maps to UBX_RXM_PMP.
		return InputCorrectionDataProtocol.fromByte((byte)(getStatusInfoFlags() & ((1 << BITLENGTH_STATUS_PROTOCOL) -1)));
	}

	public ErrorStatus getErrorStatus()
	{
		// Shift by 5, then mask with 0x3. Example: flags 0x20 give 1, ErrorFree, while flags 0x60
		// give 3, and fromByte throws.
		return ErrorStatus.fromByte((byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_ERRSTATUS) & ((1 << BITLENGTH_STATUS_ERRSTATUS) -1)));
	}

	public MessageUsed getIsUsed()
	{
		// Bits 7 and 8: shift by 7, then mask with 0x3. Flags 0x100 therefore give 2, which is
		// Used.
		return MessageUsed.fromByte((byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGUSED) & ((1 << BITLENGTH_STATUS_MSGUSED) -1)));
	}

	public int getCorrectionId()
	{
		// The cast applies to the shifted value before the mask, which then keeps 16 bits, so the
		// result ranges over 0..65535. Example: flags 0x200 yield correction ID 1.
		return (int)(getStatusInfoFlags() >> BITOFFSET_STATUS_CORRECTIONID) & ((1 << BITLENGTH_STATUS_CORRECTIONID) -1);
	}

	/**
	 * Reads the single bit 27, with the same offset and length as getMessageInputHandle, and
	 * returns true when that bit is set.
	 */
	public boolean getCanHandle() { return (byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGINPUTHANDLE) & ((1 << BITLENGTH_STATUS_MSGINPUTHANDLE) -1)) > 0; }

	public boolean getMessageTypeIsValid()
	{
		// Single-bit mask on bit 25. The masked byte is 0 or 1, so "> 0" means the bit is set.
		return (byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGTYPEVALID) & ((1 << BITLENGTH_STATUS_MSGTYPEVALID) -1)) > 0;
	}

	public boolean getMessageSubTypeIsValid()
	{
		// Same single-bit test, on bit 26.
		return (byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGSUBTYPEVALID) & ((1 << BITLENGTH_STATUS_MSGSUBTYPEVALID) -1)) > 0;
	}

	public boolean getMessageInputHandle() { return (byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGINPUTHANDLE) & ((1 << BITLENGTH_STATUS_MSGINPUTHANDLE) -1)) > 0; }

	public MessageEncryption getMessageEncryption()
	{
		// Bits 28 and 29 shifted down. Example: flags 0x20000000 give 2, which is Encrypted.
		return MessageEncryption.fromByte((byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGENCRYPTED) & ((1 << BITLENGTH_STATUS_MSGENCRYPTED) -1)));
	}

	public MessageDecryption getMessageDecryption()
	{
		// Top two bits, 30 and 31. Because the word was read as a long, the shift yields a
		// non-negative value; flags 0x80000000 give 2, which is Decrypted.
		return MessageDecryption.fromByte((byte)((getStatusInfoFlags() >> BITOFFSET_STATUS_MSGDECRYPTED) & ((1 << BITLENGTH_STATUS_MSGDECRYPTED) -1)));
	}

	@Override
	public String toString() {
		// Built by string concatenation. Each line ends with a newline except the Decrypted line,
		// so the optional lines below add their own leading newline.
		String result = "UBX RXM COR message:\n";

		result += "- Version: " + getMessageVersion() + "\n";
		result += "- Can handle: " + getCanHandle() + "\n";

		// Read once so the PMP check and the printed value use the same decode. An unlisted
		// protocol value throws here and aborts toString.
		final InputCorrectionDataProtocol protocol = getCorrectionDataProtocol();
		result += "- Correction data protocol: " + protocol.toString() + "\n";
		// EbNo is printed only for PMP streams and left out for every other protocol.
		if (protocol == InputCorrectionDataProtocol.UBX_RXM_PMP)
			result += "- Energy bit per noise power spectral density ratio: " + (getEBNO() * 0.125) + " dB\n";

		result += "- Correction stream identifier: " + getCorrectionId() + "\n";
		// Any of these enum getters can throw for a raw value of 3, which ends the whole toString
		// call.
		result += "- Error status: " + getErrorStatus().toString() + "\n";
		result += "- Used: " + getIsUsed() + "\n";

		result += "- Encrypted: " + getMessageEncryption().toString() + "\n";
		result += "- Decrypted: " + getMessageDecryption().toString();
		
		// Type and subtype are appended only when their valid flags are set; otherwise their
		// payload fields are not shown.
		if (getMessageTypeIsValid())
			result += "\n- Message type: " + getMessageType();
		
		if (getMessageSubTypeIsValid())
			result += "\n- Message subtype: " + getMessageSubType();
		
		return result;
	}
}
