package org.jmisb.api.common;

import org.slf4j.Logger;

/** Just log errors and return normally. */
public class LogOnInvalidDataStrategy implements IInvalidDataHandlerStrategy {

  @Override
  public void process(Logger logger, String message) throws KlvParseException {
    logger.error(message);
  }
}
