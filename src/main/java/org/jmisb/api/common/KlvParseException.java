package org.jmisb.api.common;

/** Error occurred while attempting to parse KLV data. */
public class KlvParseException extends Exception {

  public KlvParseException(String message) {
    super(message);
  }
}
