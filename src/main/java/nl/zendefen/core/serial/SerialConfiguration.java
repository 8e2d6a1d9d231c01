/*
 * Holds the settings for opening a serial device: its path, line speed, framing and parity, plus
 * vendor and product ids. The defaults are an empty path, 115200 baud, eight data bits, one stop
 * bit, no parity and ids of 0. Every field has a plain getter and setter that does no checking.
 */
package nl.zendefen.core.serial;

import nl.zendefen.core.utils.json.SerializableBase;

public class SerialConfiguration extends SerializableBase {
    private String device_path = "";
    private BaudRate baudrate = BaudRate.BAUD_115200;
    private DataBits databits = DataBits.Eight;
    private StopBits stopbits = StopBits.One;
    private Parity parity = Parity.None;
    private Integer device_vid = 0, device_pid = 0;

    public String getDevicePath() {
        return device_path;
    }

    public void setDevicePath(String device_path) {
        this.device_path = device_path;
    }

    public BaudRate getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(BaudRate baudrate) {
        this.baudrate = baudrate;
    }

    public DataBits getDatabits() {
        return databits;
    }

    public void setDatabits(DataBits databits) {
        this.databits = databits;
    }

    public StopBits getStopbits() {
        return stopbits;
    }

    public void setStopbits(StopBits stopbits) {
        this.stopbits = stopbits;
    }

    public Parity getParity() {
        return parity;
    }

    public void setParity(Parity parity) {
        this.parity = parity;
    }

    /**
     * The ids are stored as Integer but exposed as int; because the setters take int, they are
     * never null here.
     */
    public int getVendorId() { return device_vid; }
    public void setVendorId(int vid) { device_vid = vid; }
    public int getProductId() { return device_pid; }
    public void setProductId(int pid) { device_pid = pid; }
}
