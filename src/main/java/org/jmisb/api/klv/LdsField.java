package org.jmisb.api.klv;

/**
 * Represents an LDS field.
 *
 */
public class LdsField {
  private final int tag;
  private final byte[] data;

  /**
   * Construct the element.
   *
   * @param tag the numeric tag representing the metadata field
   * @param data the tlv data
   */
  public LdsField(int tag, byte[] data) {
    this.tag = tag;
    this.data = data.clone();
  }

  /**
   * Get the tag value 
   *
   * @return the numeric tag
   */
  public int getTag() {
    return tag;
  }

  /**
   * Get the data associated with the field. This is an array of bytes.
   *
   * @return the field data
   */
  public byte[] getData() {
    return data.clone();
  }
}
