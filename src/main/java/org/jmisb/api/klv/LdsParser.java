package org.jmisb.api.klv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmisb.api.common.InvalidDataHandler;
import org.jmisb.api.klv.BerDecoder;
import org.jmisb.api.klv.BerField;
import org.jmisb.api.common.KlvParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Parser for a Local Data Set (LDS). */
public class LdsParser {

  private static Logger logger = LoggerFactory.getLogger(LdsParser.class);

  private LdsParser() {}

  /**
   * Parse the value of a Local Data Set (sequence of TLVs)
   *
   * @param data the data as an array
   * @param start the start point of the LDS value
   * @param length the length of the LDS value
   * @return A list of LDS fields found
   * @throws KlvParseException if a parsing error arises
   */
  public static List<LdsField> parseFields(byte[] data, int start, int length)
      throws KlvParseException {
    StringBuilder sb = new StringBuilder();
    if (logger.isDebugEnabled()) {
      sb.append("Tags: ");
    }

    List<LdsField> fields = new ArrayList<LdsField>();
    int offset = start;
    while (offset < (start + length)) {
      BerField ldsTag = BerDecoder.decode(data, offset, true);
      int tag = ldsTag.getValue();
      offset += ldsTag.getLength();
      BerField ldsLength = BerDecoder.decode(data, offset, false);
      offset += ldsLength.getLength();
      int fieldLength = ldsLength.getValue();
      if (fieldLength < 0 || fieldLength > data.length - offset) {
        InvalidDataHandler.getInstance()
            .handleOverrun(logger, "Overrun encountered while parsing LDS fields");
        break;
      }
      offset += fieldLength;
      byte[] fieldBytes = Arrays.copyOfRange(data, offset - fieldLength, offset);
      fields.add(new LdsField(tag, fieldBytes));
      if (logger.isDebugEnabled()) {
        sb.append(tag).append(" ");
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(sb.toString());
    }
    return fields;
  }
}
