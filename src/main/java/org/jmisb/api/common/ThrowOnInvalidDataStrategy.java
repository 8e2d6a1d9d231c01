package org.jmisb.api.common;

import org.slf4j.Logger;

/** Throw an exception on invalid data. */
public class ThrowOnInvalidDataStrategy implements IInvalidDataHandlerStrategy {

  @Override
  public void process(Logger logger, String message) throws KlvParseException {
    throw new KlvParseException(message);
  }
}
