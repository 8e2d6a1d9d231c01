package org.norreno.api.common;

import org.slf4j.Logger;

/** Handles invalid KLV data met while parsing, by its strategy: logging by default. */
public class InvalidDataHandler {

  private static final InvalidDataHandler instance = new InvalidDataHandler();

  private final IInvalidDataHandlerStrategy overrunStrategy = new LogOnInvalidDataStrategy();

  private InvalidDataHandler() {}

  public static InvalidDataHandler getInstance() {
    return instance;
  }

  public void handleOverrun(Logger logger, String message) throws KlvParseException {
    overrunStrategy.process(logger, message);
  }
}
