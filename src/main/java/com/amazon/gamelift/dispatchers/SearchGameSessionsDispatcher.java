/*
 * Serves the game-session search operation under the Dispatcher contract. enact logs the raw JSON
 * input and then throws an unchecked NotImplementedException rather than returning a response
 * string.
 */
package com.amazon.gamelift.dispatchers;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchGameSessionsDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(SearchGameSessionsDispatcher.class);

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to search game sessions with input: {}", jsonInput);
    throw new NotImplementedException("SearchGameSession is not implemented yet.");
  }
}
