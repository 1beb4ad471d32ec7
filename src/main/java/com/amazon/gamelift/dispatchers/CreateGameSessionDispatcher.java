/*
 * Handles a create-game-session call. enact parses the JSON request into a GameSession and runs
 * the business validator on it. It then returns the stored session if one exists under the lookup
 * key, or creates a new one through GameSessionManager. The lookup key is the caller's game
 * session id, or the idempotency token when that id is blank, so a repeated request with the same
 * key returns existing data instead of creating a second session. Both paths answer with the
 * session wrapped under a single "GameSession" key.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.validators.BusinessValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CreateGameSessionDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(CreateGameSessionDispatcher.class);
  private final GameSessionManager gameSessionManager;
  private final BusinessValidator<GameSession> businessValidator;
  /**
   * The reader and writer are built once from the injected mapper. The writer targets Map because
   * responses are a one-entry map rather than a bare GameSession.
   */
  private final ObjectReader gameSessionObjectReader;
  private final ObjectWriter gameSessionObjectWriter;

  @Inject
  public CreateGameSessionDispatcher(
      GameSessionManager gameSessionManager,
      ObjectMapper jsonMapper,
      BusinessValidator<GameSession> businessValidator) {
    this.gameSessionManager = gameSessionManager;
    this.businessValidator = businessValidator;

    this.gameSessionObjectReader = jsonMapper.readerFor(GameSession.class);
    this.gameSessionObjectWriter = jsonMapper.writerFor(Map.class);
  }

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to create game session with input: {}", jsonInput);
    GameSession gameSession = buildGameSessionFromInput(jsonInput);
    businessValidator.validate(gameSession);

    // User supplied game session id takes precedence
    final String gameSessionId =
        StringUtils.defaultIfBlank(gameSession.getGameSessionId(), gameSession.getIdempotencyToken());
    // Example: an id of "" with token "t1" looks up "t1", while an id of "g1" looks up "g1"
    // whatever the token is. Only this lookup uses the derived key; createGameSession receives the
    // parsed object unchanged.
    if (gameSessionManager.gameSessionExists(gameSessionId)) {
      log.info("GameSession: {} exists. Returning existing data.", gameSessionId);
      return buildGameSessionOutput(gameSessionManager.getGameSession(gameSessionId));
    }

    gameSessionManager.createGameSession(gameSession);
    log.info("GameSession with id: {} created", gameSession.getGameSessionId());
    return buildGameSessionOutput(gameSession);
  }

  private GameSession buildGameSessionFromInput(String jsonInput) {
    try {
      // Malformed JSON surfaces as an unchecked RuntimeException, since enact declares no checked
      // exceptions.
      return gameSessionObjectReader.readValue(jsonInput);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String buildGameSessionOutput(GameSession gameSession) {
    try {
      // Produces {"GameSession": {...}} for both the existing and the newly created session.
      final Map<String, GameSession> singletonMap = Collections.singletonMap("GameSession", gameSession);
      return gameSessionObjectWriter.writeValueAsString(singletonMap);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
