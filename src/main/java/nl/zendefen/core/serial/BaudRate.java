/*
 * Maps the supported serial line speeds to their integer bit rates and turns a plain integer back
 * into the matching constant.
 */
package nl.zendefen.core.serial;

public enum BaudRate {
    BAUD_110(110),
    BAUD_300(300),
    BAUD_600(600),
    BAUD_1200(1200),
    BAUD_2400(2400),
    BAUD_4800(4800),
    BAUD_9600(9600),
    BAUD_14400(14400),
    BAUD_19200(19200),
    BAUD_230400(230400),
    BAUD_38400(38400),
    BAUD_57600(57600),
    BAUD_115200(115200),
    BAUD_128000(128000),
    BAUD_256000(256000),
    BAUD_460800(460800),
    BAUD_921600(921600),
    BAUD_2000000(2000000);

    public final int rate;
    BaudRate(int r) { this.rate = r; }

    /**
     * Scans every constant in turn and accepts only an exact match, so an unlisted rate such as
     * 250000 throws instead of rounding to a neighbour.
     */
    public static BaudRate fromRate(int rate) {
        for(BaudRate br : values()) {
            if(br.rate == rate)
                return br;
        }
        throw new IllegalArgumentException("Illegal baud rate");
    }
}
