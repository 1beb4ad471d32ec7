/*
 * Answers describe-player-sessions requests that arrive either as JSON through enact or as a
 * protobuf Sdk request through enactWithSdkInput. Both entry points build a
 * DescribePlayerSessionsInput and pass it to describePlayerSessions. That method picks one
 * PlayerSessionManager query by priority: player session id, then player id, then game session id.
 * The result is written with the Jackson writer for the JSON path, or as an
 * Sdk.DescribePlayerSessionsResponse printed by protobuf JsonFormat for the SDK path. The boolean
 * passed to the output builder is what selects between the two formats.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazon.gamelift.pojos.DescribePlayerSessionsOutput;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.validators.BusinessValidator;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescribePlayerSessionsDispatcher implements Dispatcher {
  private static final Logger log = LoggerFactory.getLogger(DescribePlayerSessionsDispatcher.class);
  private final PlayerSessionManager playerSessionManager;
  private final BusinessValidator<DescribePlayerSessionsInput> businessValidator;
  private final ObjectReader playerSessionObjectReader;
  private final ObjectWriter playerSessionObjectWriter;
  /**
   * The JsonFormat printer is created once in the constructor and reused for every SDK response.
   */
  private final JsonFormat.Printer jsonFormatPrinter;

  @Inject
  public DescribePlayerSessionsDispatcher(
      PlayerSessionManager playerSessionManager,
      ObjectMapper jsonMapper,
      BusinessValidator<DescribePlayerSessionsInput> businessValidator) {
    this.playerSessionManager = playerSessionManager;
    this.businessValidator = businessValidator;
    this.playerSessionObjectReader = jsonMapper.readerFor(DescribePlayerSessionsInput.class);
    this.playerSessionObjectWriter = jsonMapper.writerFor(DescribePlayerSessionsOutput.class);
    this.jsonFormatPrinter = JsonFormat.printer();
  }

  @Override
  public String enact(String jsonInput) {
    log.info("Received API call to describe player sessions with input: {}", jsonInput);
    DescribePlayerSessionsInput input = buildDescribePlayerSessionsInput(jsonInput);
    businessValidator.validate(input);
    // Passing true selects the Jackson DescribePlayerSessionsOutput format.
    return buildDescribePlayerSessionsOutput(describePlayerSessions(input), true);
  }

  public String enactWithSdkInput(
      Sdk.DescribePlayerSessionsRequest describePlayerSessionsRequest) {
    log.info("Received call from SDK to describe player sessions with input: {}", describePlayerSessionsRequest);
    // Each protobuf field is copied onto the same input type the JSON path uses, so both paths
    // share one query routine. Protobuf string getters return "" rather than null for unset
    // fields, which is why the routine tests with isNotEmpty.
    DescribePlayerSessionsInput input = new DescribePlayerSessionsInput();
    input.setGameSessionId(describePlayerSessionsRequest.getGameSessionId());
    input.setPlayerSessionId(describePlayerSessionsRequest.getPlayerSessionId());
    input.setStatusFilter(describePlayerSessionsRequest.getPlayerSessionStatusFilter());
    input.setPlayerId(describePlayerSessionsRequest.getPlayerId());
    input.setLimit(describePlayerSessionsRequest.getLimit());
    input.setNextToken(describePlayerSessionsRequest.getNextToken());
    // Passing false selects the protobuf response format instead of the Jackson one.
    return buildDescribePlayerSessionsOutput(describePlayerSessions(input), false);
  }

  /**
   * Exactly one query runs, and the first non-empty identifier wins. Example: an empty player
   * session id with player id "p1" queries by player id with the status filter, ignoring any game
   * session id. When neither id is set, the game session id is used even if it is empty.
   */
  private List<PlayerSession> describePlayerSessions(DescribePlayerSessionsInput input) {
    List<PlayerSession> playerSessions = new ArrayList<>();
    if (StringUtils.isNotEmpty(input.getPlayerSessionId())) {
      log.info("Describing player sessions by the player session id: {}", input.getPlayerSessionId());
      // A lookup by player session id ignores the status filter and always yields a one-element
      // list.
      playerSessions.add(playerSessionManager.getPlayerSession(input.getPlayerSessionId()));
    } else if (StringUtils.isNotEmpty(input.getPlayerId())) {
      log.info("Describing player sessions by the player id: {} with status filter: {}", input.getPlayerId(),
          input.getStatusFilter());
      playerSessions.addAll(playerSessionManager.getPlayerSessionsByPlayerId(input.getPlayerId(),
          input.getStatusFilter()));
    } else {
      log.info("Describing player sessions by the game session id: {} with status filter: {}", input.getGameSessionId(),
          input.getStatusFilter());
      playerSessions.addAll(playerSessionManager.getPlayerSessionsByGameSessionId(input.getGameSessionId(),
          input.getStatusFilter()));
    }
    return playerSessions;
  }

  private DescribePlayerSessionsInput buildDescribePlayerSessionsInput(String jsonInput) {
    try {
      return playerSessionObjectReader.readValue(jsonInput);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Example: with awsTimestamp false, each PlayerSession is converted through toSDK and added to
   * the response builder, whose JSON form JsonFormat prints.
   */
  private String buildDescribePlayerSessionsOutput(List<PlayerSession> playerSessions,
      boolean awsTimestamp) {
    try {
      if (awsTimestamp) {
        return playerSessionObjectWriter.writeValueAsString(new DescribePlayerSessionsOutput(playerSessions));
      } else {
        Sdk.DescribePlayerSessionsResponse.Builder response = Sdk.DescribePlayerSessionsResponse.newBuilder();
        List<Sdk.PlayerSession> sdkPlayerSessions = playerSessions.stream().map(PlayerSession::toSDK).collect(
            Collectors.toList());
        response.addAllPlayerSessions(sdkPlayerSessions);
        return this.jsonFormatPrinter.print(response);
      }
    } catch (JsonProcessingException e) {
      log.error("Could not write value as string.", e);
      throw new RuntimeException(e);
    } catch (InvalidProtocolBufferException e) {
      log.error("Could not print JSON response.", e);
      // InvalidProtocolBufferException is an IOException, so it can be wrapped as
      // UncheckedIOException to leave the method free of checked exceptions.
      throw new UncheckedIOException(e);
    }
  }
}
