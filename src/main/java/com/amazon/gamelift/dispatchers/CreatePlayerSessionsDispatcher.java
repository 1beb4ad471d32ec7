/*
 * Creates player sessions in bulk for one game session. The JSON request is parsed into
 * CreatePlayerSessionsInput and validated. Capacity for the whole list is then checked once
 * through PlayerSessionManager before any session is created. A PlayerSession is then built and
 * created for each player id, carrying that player's entry from the optional player data map. The
 * collected sessions are returned as CreatePlayerSessionsOutput.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazon.gamelift.pojos.CreatePlayerSessionsOutput;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.validators.BusinessValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CreatePlayerSessionsDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(CreatePlayerSessionsDispatcher.class);
  private final PlayerSessionManager playerSessionManager;
  private final BusinessValidator<CreatePlayerSessionsInput> businessValidator;
  private final ObjectReader playerSessionObjectReader;
  private final ObjectWriter playerSessionObjectWriter;

  @Inject
  public CreatePlayerSessionsDispatcher(
      PlayerSessionManager playerSessionManager,
      ObjectMapper jsonMapper,
      BusinessValidator<CreatePlayerSessionsInput> businessValidator) {
    this.playerSessionManager = playerSessionManager;
    this.businessValidator = businessValidator;

    this.playerSessionObjectReader = jsonMapper.readerFor(CreatePlayerSessionsInput.class);
    this.playerSessionObjectWriter = jsonMapper.writerFor(CreatePlayerSessionsOutput.class);
  }

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to create player sessions with input: {}", jsonInput);
    CreatePlayerSessionsInput input = buildCreatePlayerSessionsInput(jsonInput);
    businessValidator.validate(input);

    // The check counts list entries, so duplicate player ids each count. Example: playerIds
    // ["a","b","c"] asks for room for 3 players before the first of the three sessions is created.
    playerSessionManager.ensurePlayersCanJoin(input.getPlayerIds().size(), input.getGameSessionId());

    List<PlayerSession> playerSessions = new ArrayList<>();
    // Sessions are created and collected in the order of playerIds. Each one is a fresh
    // PlayerSession bound to the request's game session id.
    input.getPlayerIds().forEach(playerId -> {
      PlayerSession playerSession = new PlayerSession();
      playerSession.setGameSessionId(input.getGameSessionId());
      playerSession.setPlayerId(playerId);
      // The player data map is optional. When it is present, a player with no entry in it gets
      // null player data from Map.get.
      if (input.getPlayerDataMap() != null) {
        playerSession.setPlayerData(input.getPlayerDataMap().get(playerId));
      }

      playerSessionManager.createPlayerSession(playerSession, input.getGameSessionId());
      log.info("Created player session with PlayerId: {} and PlayerSessionId: {}", playerSession.getPlayerId(),
          playerSession.getPlayerSessionId());

      playerSessions.add(playerSession);
    });

    // The response lists the sessions in the same order as the request's player ids.
    return buildCreatePlayerSessionsOutput(playerSessions);
  }

  private CreatePlayerSessionsInput buildCreatePlayerSessionsInput(String jsonInput) {
    try {
      return playerSessionObjectReader.readValue(jsonInput);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String buildCreatePlayerSessionsOutput(List<PlayerSession> playerSessions) {
    try {
      return playerSessionObjectWriter.writeValueAsString(new CreatePlayerSessionsOutput(playerSessions));
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
