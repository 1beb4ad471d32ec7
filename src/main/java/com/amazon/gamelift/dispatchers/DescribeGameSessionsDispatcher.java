/*
 * Handles a describe-game-sessions call. enact parses the JSON into DescribeGameSessionsInput and
 * validates it. It then gathers game sessions from GameSessionManager in one of two ways: a direct
 * lookup by game session id, or a filtered search by fleet id and status filter when no id is
 * given. The list is written out as DescribeGameSessionsOutput. Unlike the create dispatchers,
 * this class carries no @Singleton annotation.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazon.gamelift.pojos.DescribeGameSessionsOutput;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.validators.BusinessValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescribeGameSessionsDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(DescribeGameSessionsDispatcher.class);
  private final GameSessionManager gameSessionManager;
  private final BusinessValidator<DescribeGameSessionsInput> businessValidator;
  private final ObjectReader gameSessionObjectReader;
  private final ObjectWriter gameSessionObjectWriter;

  @Inject
  public DescribeGameSessionsDispatcher(
      GameSessionManager gameSessionManager,
      ObjectMapper jsonMapper,
      BusinessValidator<DescribeGameSessionsInput> businessValidator) {
    this.gameSessionManager = gameSessionManager;
    this.businessValidator = businessValidator;
    this.gameSessionObjectReader = jsonMapper.readerFor(DescribeGameSessionsInput.class);
    this.gameSessionObjectWriter = jsonMapper.writerFor(DescribeGameSessionsOutput.class);
  }

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to describe game sessions with input: {}", jsonInput);
    DescribeGameSessionsInput input = buildDescribeGameSessionsInput(jsonInput);
    businessValidator.validate(input);

    List<GameSession> gameSessions = new ArrayList<>();
    // Only null selects the filtered search. An empty-string id still takes the direct-lookup
    // branch.
    if (input.getGameSessionId() == null) {
      // if no game session Id specified, search by fleetID and status filter
      gameSessions.addAll(gameSessionManager.getFilteredGameSessions(input.getFleetId(), input.getStatusFilter()));
    } else {
      // A direct lookup always produces a one-element list holding whatever getGameSession
      // returns.
      gameSessions.add(gameSessionManager.getGameSession(input.getGameSessionId()));
    }
    return buildDescribeGameSessionsOutput(gameSessions);
  }

  private DescribeGameSessionsInput buildDescribeGameSessionsInput(String jsonInput) {
    try {
      return gameSessionObjectReader.readValue(jsonInput);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parse and write failures are both rethrown as unchecked RuntimeException because the
   * Dispatcher contract declares no checked exceptions.
   */
  private String buildDescribeGameSessionsOutput(List<GameSession> gameSessions) {
    try {
      return gameSessionObjectWriter.writeValueAsString(new DescribeGameSessionsOutput(gameSessions));
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
