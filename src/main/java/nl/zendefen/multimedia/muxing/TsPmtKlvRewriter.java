package nl.zendefen.multimedia.muxing;

import java.io.ByteArrayOutputStream;

/**
 * Lightweight MPEG-TS PAT/PMT patcher that rewrites PMT streams with
 * stream_type 0x15 (metadata) carrying a "KLVA" registration descriptor to
 * stream_type 0x06 (private data). Only the stream_type byte and the section
 * CRC are changed; the PID, the PES layer and the descriptors stay intact.
 *
 * Usage: feed buffers of TS bytes in any alignment via {@link #process}. The
 * returned slice only contains complete packets; a partial trailing packet is
 * held back until the next call.
 */
public final class TsPmtKlvRewriter {

    private static final int PACKET = 188;
    private static final int STREAM_TYPE_METADATA = 0x15;
    private static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
    private static final int DESCRIPTOR_REGISTRATION = 0x05;

    // CRC-32/MPEG-2 lookup table.
    private static final int[] CRC_TABLE = buildCrcTable();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int pmtPid = -1;
    private long rewrittenSections = 0;

    public long getRewrittenSections() {
        return rewrittenSections;
    }

    /**
     * Append {@code input[offset..offset+length)} to the buffer, patch all
     * complete TS packets found so far, and return a (possibly smaller or
     * larger) byte[] containing only the patched output. Partial trailing
     * packets are held back until enough bytes arrive.
     */
    public byte[] process(byte[] input, int offset, int length) {
        pending.write(input, offset, length);
        byte[] buf = pending.toByteArray();

        int totalFull = (buf.length / PACKET) * PACKET;
        if (totalFull > 0 && (buf[0] & 0xff) != 0x47) {
            // Not a TS stream: pass everything through unmodified.
            pending.reset();
            return buf;
        }

        for (int p = 0; p + PACKET <= totalFull; p += PACKET) {
            inspectPacket(buf, p);
        }

        // Keep any trailing bytes (a partial packet) for the next call.
        pending.reset();
        if (totalFull < buf.length) {
            pending.write(buf, totalFull, buf.length - totalFull);
        }

        if (totalFull == buf.length) {
            return buf;
        }
        byte[] out = new byte[totalFull];
        System.arraycopy(buf, 0, out, 0, totalFull);
        return out;
    }

    private void inspectPacket(byte[] pkt, int off) {
        if ((pkt[off] & 0xff) != 0x47) return;

        int b1 = pkt[off + 1] & 0xff;
        boolean psi = (b1 & 0x40) != 0;
        int pid = ((b1 & 0x1f) << 8) | (pkt[off + 2] & 0xff);
        int b3 = pkt[off + 3] & 0xff;
        int afc = (b3 >> 4) & 0x3;
        if (!psi || (afc & 0x1) == 0) return;

        int p = off + 4;
        if ((afc & 0x2) != 0) {
            int af = pkt[p] & 0xff;
            p += 1 + af;
        }
        if (p >= off + PACKET) return;

        int ptr = pkt[p++] & 0xff;
        p += ptr;
        if (p >= off + PACKET) return;

        if (pid == 0x000) {
            readPat(pkt, p, off + PACKET);
        } else if (pid == pmtPid) {
            patchPmt(pkt, p, off + PACKET);
        }
    }

    private void readPat(byte[] pkt, int start, int end) {
        if ((pkt[start] & 0xff) != 0x00) return;
        if (start + 3 > end) return;
        int sectionLen = ((pkt[start + 1] & 0x0f) << 8) | (pkt[start + 2] & 0xff);
        int sectionEnd = Math.min(start + 3 + sectionLen, end);
        int p = start + 8; // skip past program header (3 header + 5 middle)
        while (p + 4 <= sectionEnd - 4) { // -4 for CRC
            int programNumber = ((pkt[p] & 0xff) << 8) | (pkt[p + 1] & 0xff);
            int pid = ((pkt[p + 2] & 0x1f) << 8) | (pkt[p + 3] & 0xff);
            if (programNumber != 0) {
                pmtPid = pid;
            }
            p += 4;
        }
    }

    private void patchPmt(byte[] pkt, int start, int end) {
        if ((pkt[start] & 0xff) != 0x02) return;
        if (start + 3 > end) return;
        int sectionLen = ((pkt[start + 1] & 0x0f) << 8) | (pkt[start + 2] & 0xff);
        int sectionEnd = start + 3 + sectionLen;
        if (sectionEnd > end) return;
        if (sectionLen < 13) return;

        int programInfoLength = ((pkt[start + 10] & 0x0f) << 8) | (pkt[start + 11] & 0xff);
        int p = start + 12 + programInfoLength;
        boolean changed = false;
        while (p + 5 <= sectionEnd - 4) {
            int streamType = pkt[p] & 0xff;
            int esInfoLength = ((pkt[p + 3] & 0x0f) << 8) | (pkt[p + 4] & 0xff);
            int descriptorsStart = p + 5;
            int streamEnd = descriptorsStart + esInfoLength;
            int descriptorsEnd = Math.min(streamEnd, sectionEnd - 4);

            if (streamType == STREAM_TYPE_METADATA
                    && hasKlvaRegistration(pkt, descriptorsStart, descriptorsEnd)) {
                pkt[p] = (byte) STREAM_TYPE_PRIVATE_DATA;
                changed = true;
            }
            p = streamEnd;
        }

        if (!changed) return;

        int crc = crc32(pkt, start, (sectionEnd - 4) - start);
        pkt[sectionEnd - 4] = (byte) (crc >>> 24);
        pkt[sectionEnd - 3] = (byte) (crc >>> 16);
        pkt[sectionEnd - 2] = (byte) (crc >>> 8);
        pkt[sectionEnd - 1] = (byte) crc;
        rewrittenSections++;
    }

    private static boolean hasKlvaRegistration(byte[] pkt, int start, int end) {
        int p = start;
        while (p + 2 <= end) {
            int tag = pkt[p] & 0xff;
            int len = pkt[p + 1] & 0xff;
            if (tag == DESCRIPTOR_REGISTRATION && len >= 4 && p + 2 + 4 <= end) {
                if (pkt[p + 2] == 'K' && pkt[p + 3] == 'L'
                        && pkt[p + 4] == 'V' && pkt[p + 5] == 'A') {
                    return true;
                }
            }
            p += 2 + len;
        }
        return false;
    }

    static int crc32(byte[] buf, int start, int len) {
        int crc = 0xffffffff;
        for (int i = start; i < start + len; i++) {
            int top = crc >>> 24;
            int b = buf[i] & 0xff;
            crc = (crc << 8) ^ CRC_TABLE[(top ^ b) & 0xff];
        }
        return crc;
    }

    private static int[] buildCrcTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80000000) != 0
                        ? (crc << 1) ^ 0x04c11db7
                        : crc << 1;
            }
            table[i] = crc;
        }
        return table;
    }
}
