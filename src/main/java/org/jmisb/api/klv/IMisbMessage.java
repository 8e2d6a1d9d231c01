package org.jmisb.api.klv;

import org.jmisb.api.klv.INestedKlvValue;
import org.jmisb.api.klv.UniversalLabel;

/** Interface representing a message specified in a MISB standard. */
public interface IMisbMessage extends INestedKlvValue {
  /**
   * Get the universal label for the message.
   *
   * @return the universal label for the message
   */
  UniversalLabel getUniversalLabel();

  /**
   * Get the display header for the message
   *
   * @return the display header.
   */
  String displayHeader();

  /**
   * Frame the message as bytes.
   *
   * @param isNested whether the message is nested in another message
   * @return the framed message
   */
  byte[] frameMessage(boolean isNested);
}
