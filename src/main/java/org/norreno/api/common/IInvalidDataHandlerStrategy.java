package org.norreno.api.common;

import org.slf4j.Logger;

/** What to do when invalid KLV data is met. */
public interface IInvalidDataHandlerStrategy {

  void process(Logger logger, String message) throws KlvParseException;
}
