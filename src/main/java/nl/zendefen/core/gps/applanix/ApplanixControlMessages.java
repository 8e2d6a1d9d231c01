/*
 * Builds the binary command frames that the client sends to a POS LV unit: a correction-source
 * setup, a callback address and a heartbeat. Each builder fills a zeroed payload of fixed length
 * at hard-coded byte positions. It then passes that payload, with a message ID constant and the
 * caller's sequence number, to ApplanixFrame.encodeMessage, which returns the finished frame. The
 * class holds no state, so callers own both the sequence numbering and the order in which messages
 * are sent.
 */
package nl.zendefen.core.gps.applanix;

import java.net.Inet4Address;
import java.net.InetAddress;

import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Builders for the control messages used for the communication between the
 * client and an Applanix POS LV system.
 */
public class ApplanixControlMessages {
    
    /** Message type for configuring the correction source. */
    public static final int MSGID_CORRECTION_SOURCE = 34;
    /** Message type for configuring the GNSS #1 system. */
    public static final int MSGID_BASE_GNSS_1 = 91;
    /** Message type for setting the callback address. */
    public static final int MSGID_CALLBACK_ADDRESS = 37;
    /** Message type for heartbeats. */
    public static final int MSGID_HEARTBEAT = 90;
    
    /**
     * Written into payload byte 48 by correctionSourceIP; the other correction source slots stay
     * zero.
     */
    private static final byte CORRECTION_SOURCE_IP = 0x04;
    
    /** The default UDP callback port used by the Zendefen client. */
    public static final int DEFAULT_CALLBACK_PORT = 5609;
    
    /** The default UDP control port. */
    public static final int DEFAULT_CONTROL_PORT = 5601;
    
    /**
     * Private so the class is never instantiated; only its static builders are used.
     */
    private ApplanixControlMessages() {}
    
    /**
     * Creates a message which configures POS LV to receive corrections over
     * IP.
     * 
     * @param sequenceNumber The sequence number of the message.
     * @return A complete frame with a binary payload.
     */
    public static byte[] correctionSourceIP(int sequenceNumber) {
        // First build the raw payload.
        byte[] payload = new byte[56];
        
        // Mask for GNSS 1. All remaining bytes are intentionally left on zero.
        payload[2] = 6;
        
        // GNSS 1 field block.
        int[] block1Offsets = new int[] {4, 12, 20};
        // Each offset starts an eight-byte slot. For offset 4 the loop sets bytes 4, 6 and 10, for
        // 12 it sets bytes 12, 14 and 18, and for 20 it sets bytes 20, 22 and 26; the rest stay
        // zero.
        for (int i : block1Offsets) {
            payload[i] = 7;
            payload[i + 2] = 2;
            payload[i + 6] = 1;
        }
        // Correction protocol field block for GNSS 1.
        int[] block2Offsets = new int[] {28, 36, 44};
        // Here only bytes i and i+2 are set, so offsets 28, 36 and 44 give bytes 28, 30, 36, 38,
        // 44 and 46.
        for (int i : block2Offsets) {
            payload[i] = 2;
            payload[i + 2] = 2;
        }
        // Byte 42 is i+6 of the middle slot at 36. It is set on its own because this second loop
        // does not write i+6.
        payload[42] = 1;
        
        // Correction source for GNSS 1. Note all other correction sources
        // remain zero.
        payload[48] = CORRECTION_SOURCE_IP;
        
        // Correction protocol for GNSS 1
        payload[52] = (byte) 0xBE;
        
        // Then encode it into a full frame.
        return ApplanixFrame.encodeMessage(MSGID_CORRECTION_SOURCE, payload, sequenceNumber);
    }
    
    /**
     * Creates a message which sends the callback address to POS LV.
     * 
     * @param ip The IPv4 callback address.
     * @param port The UDP port number.
     * @param sequenceNumber The sequence number of the message.
     * @return A complete frame with a binary payload.
     */
    public static byte[] callbackAddress(InetAddress ip, int port, int sequenceNumber) {
        // Also rejects null, since instanceof is false for null. The check guarantees that
        // getAddress returns exactly four bytes for the copy below.
        if (!(ip instanceof Inet4Address)) {
            throw new IllegalArgumentException("The POS LV callback address must be IPv4!");
        }
        // Port 0 and values above 65535 cannot be sent in the two-byte field written at offset
        // 241.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Callback port out of range!");
        }
        // Inet4Address.getAddress returns the address in network order, highest octet first.
        byte[] addr = ip.getAddress();
        
        // First build the raw payload.
        byte[] payload = new byte[244];
        
        // Mask for the GPS remote output. All remaining bytes are intentionally
        // left on zero.
        payload[2] = 5;
        
        // GPS remote output field block.
        payload[236] = 1;
        // Bytes 237 to 240 carry the four octets, directly after the flag byte at 236. The port
        // then fills 241 and 242, so 5609 (0x15E9) becomes E9 15 in little-endian order, and byte
        // 243 stays zero.
        System.arraycopy(addr, 0, payload, 237, 4);
        
        // The port.
        Binary.encodeUInt16LE(payload, 241, port);
        
        // Then encode it into a full frame.
        return ApplanixFrame.encodeMessage(MSGID_CALLBACK_ADDRESS, payload, sequenceNumber);
    }
    
    /**
     * Creates a heartbeat message for POS LV.
     * 
     * @param sequenceNumber The sequence number of the message.
     * @return A complete frame with a binary payload.
     */
    public static byte[] heartbeat(int sequenceNumber) {
        // A heartbeat is simple, just an empty payload.
        return ApplanixFrame.encodeMessage(MSGID_HEARTBEAT, new byte[4], sequenceNumber);
    }
}
