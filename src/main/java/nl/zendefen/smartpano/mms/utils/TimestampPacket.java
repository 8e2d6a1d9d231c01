/*
 * Mutable pair of millisecond and nanosecond values, both starting at -1.
 */
package nl.zendefen.smartpano.mms.utils;

public class TimestampPacket {
  public long millis = -1;
  public long nanos = -1;
}
