/*
 * Handles a create-player-session call for one player. enact parses the JSON into a PlayerSession,
 * validates it, and asks PlayerSessionManager whether one more player can join the target game
 * session. Only then does it create the session, returning it wrapped under a "PlayerSession" key.
 * The join check always runs before createPlayerSession for the same game session id taken from
 * the request.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.PlayerSession;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CreatePlayerSessionDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(CreatePlayerSessionDispatcher.class);
  private final PlayerSessionManager playerSessionManager;
  private final BusinessValidator<PlayerSession> businessValidator;
  private final ObjectReader playerSessionObjectReader;
  private final ObjectWriter playerSessionObjectWriter;

  @Inject
  public CreatePlayerSessionDispatcher(
      PlayerSessionManager playerSessionManager,
      ObjectMapper jsonMapper,
      BusinessValidator<PlayerSession> businessValidator) {
    this.playerSessionManager = playerSessionManager;
    this.businessValidator = businessValidator;

    this.playerSessionObjectReader = jsonMapper.readerFor(PlayerSession.class);
    this.playerSessionObjectWriter = jsonMapper.writerFor(Map.class);
  }

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to create player session with input: {}", jsonInput);
    PlayerSession playerSession = buildPlayerSessionFromInput(jsonInput);
    businessValidator.validate(playerSession);

    // The count is 1 because this call requests exactly one session; the batch dispatcher passes
    // its list size instead.
    playerSessionManager.ensurePlayersCanJoin(1, playerSession.getGameSessionId());
    // The game session id is passed alongside the object that already carries it. The same object
    // reference is then logged and serialised, so any fields the manager sets on it appear in the
    // response.
    playerSessionManager.createPlayerSession(playerSession, playerSession.getGameSessionId());
    log.info("Created player session with PlayerId: {} and PlayerSessionId: {}", playerSession.getPlayerId(),
        playerSession.getPlayerSessionId());
    return buildPlayerSessionOutput(playerSession);
  }

  private PlayerSession buildPlayerSessionFromInput(String jsonInput) {
    try {
      return playerSessionObjectReader.readValue(jsonInput);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Produces {"PlayerSession": {...}} through the Map-typed writer. Write failures, like parse
   * failures, are rethrown unchecked because enact declares no checked exceptions.
   */
  private String buildPlayerSessionOutput(PlayerSession playerSession) {
    try {
      final Map<String, PlayerSession> singletonMap = Collections.singletonMap("PlayerSession", playerSession);
      return playerSessionObjectWriter.writeValueAsString(singletonMap);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
