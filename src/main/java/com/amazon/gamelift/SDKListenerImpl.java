/*
 * Receives Socket.IO events from game server processes' SDKs, passes each to the matching manager,
 * and answers through the event's acknowledgement. A process is identified by the "pID" query
 * parameter of its handshake. Connecting registers an invoker for that pid with the host-process
 * manager, and both a disconnect and a ProcessEnding event hand the same pid to the termination
 * manager. Each event handler parses a protobuf payload from the raw bytes, logs it, then
 * acknowledges either true or the boolean returned by a manager; a payload that fails to parse is
 * acknowledged false. The two matchmaking handlers check required fields in a fixed order and stop
 * at the first failure.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.dispatchers.DescribePlayerSessionsDispatcher;
import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.managers.GameTerminationManager;
import com.amazon.gamelift.managers.HostProcessManager;
import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.amazonaws.gamescale.arn.ArnParser;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.annotation.OnConnect;
import com.corundumstudio.socketio.annotation.OnDisconnect;
import com.corundumstudio.socketio.annotation.OnEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.util.UUID;

import javax.inject.Inject;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Inject))
public class SDKListenerImpl implements SDKListener {

    private static final Logger log = LoggerFactory.getLogger(SDKListenerImpl.class);

    private static final JsonFormat.Printer JSON_PRINTER = JsonFormat.printer();

    /**
     * Used here only to build each connection's SDKInvokerImpl, together with sdkVersionResolver.
     */
    ObjectMapper jsonObjectMapper;

    HostProcessManager hostProcessManager;
    GameSessionManager gameSessionManager;
    PlayerSessionManager playerSessionManager;
    GameTerminationManager gameTerminationManager;
    SDKVersionResolver sdkVersionResolver;
    DescribePlayerSessionsDispatcher describePlayerSessionsDispatcher;
    ArnParser arnParser;

    @OnConnect
    @Override
    public void onConnect(final SocketIOClient client) {
        log.info("SDK connected: {}", client.getRemoteAddress());

        String sdkVersion = client.getHandshakeData().getSingleUrlParam("sdkVersion");
        String sdkLanguage = client.getHandshakeData().getSingleUrlParam("sdkLanguage");

        String pid = parseProcessId(client);
        log.info("SDK pid is {}, sdkVersion is {} and sdkLanguage is {}", pid, sdkVersion, sdkLanguage);
        log.info("NOTE: Only SDK versions 3.1.5 and above are supported in GameLiftLocal!");

        // A new invoker is built for every connection and wraps this client, so the host-process
        // manager can send calls back to the process that connected under this pid.
        hostProcessManager.onClientConnect(pid, new SDKInvokerImpl(client, jsonObjectMapper, sdkVersionResolver));
    }

    @OnDisconnect
    @Override
    public void onDisconnect(final SocketIOClient client) {
        log.info("SDK disconnected: {}", client.getRemoteAddress());
        String pid = parseProcessId(client);
        log.info("SDK pid is {}", pid);

        // Uses the same pid that onConnect registered, because the handshake data of a client
        // stays the same for its whole connection.
        gameTerminationManager.handleProcessDisconnect(pid);
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ProcessReady")
    @Override
    public void onProcessReady(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onProcessReady received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());

        try {
            Sdk.ProcessReady processReady = Sdk.ProcessReady.parseFrom(data);
            log.info("onProcessReady data: {}", processReady);

            // The port comes from the payload, but the process it belongs to comes from the
            // handshake pid, not from any payload field.
            hostProcessManager.onProcessReady(parseProcessId(client), processReady.getPort());
            ackRequest.sendAckData(true);
        } catch (InvalidProtocolBufferException e) {
            log.error("onProcessReady: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ProcessEnding")
    @Override
    public void onProcessEnding(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onProcessEnding received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());

        // Takes the same path as a socket disconnect, and the data bytes are never parsed, so this
        // event is acknowledged true whatever its payload.
        gameTerminationManager.handleProcessDisconnect(parseProcessId(client));
        ackRequest.sendAckData(true);
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.GameSessionActivate")
    @Override
    public void onGameSessionActivate(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onGameSessionActivate received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.GameSessionActivate activateGameSession = Sdk.GameSessionActivate.parseFrom(data);
            // The manager's result becomes the acknowledgement, so the SDK sees false when
            // activation fails as well as when parsing fails.
            boolean isSuccessful = gameSessionManager.activateGameSession(activateGameSession.getGameSessionId());
            log.info("onGameSessionActivate data: {}", activateGameSession);
            ackRequest.sendAckData(isSuccessful);
        } catch (InvalidProtocolBufferException e) {
            log.error("onGameSessionActivate: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.GameSessionTerminate")
    @Override
    public void onGameSessionTerminate(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onGameSessionTerminate received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.GameSessionTerminate terminateGameSession = Sdk.GameSessionTerminate.parseFrom(data);
            // The termination manager, not the game session manager, decides the outcome of a
            // terminate request.
            boolean isSuccessful = gameTerminationManager.handleGameSessionTerminate(terminateGameSession.getGameSessionId());
            log.info("onGameSessionTerminate data: {}", terminateGameSession);
            ackRequest.sendAckData(isSuccessful);
        } catch (InvalidProtocolBufferException e) {
            log.error("onGameSessionTerminate: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.UpdatePlayerSessionCreationPolicy")
    @Override
    public void onUpdatePlayerSessionCreationPolicy(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onUpdatePlayerSessionPolicy received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.UpdatePlayerSessionCreationPolicy updatePlayerSessionPolicy = Sdk.UpdatePlayerSessionCreationPolicy.parseFrom(data);
            log.info("onUpdatePlayerSessionPolicy data: {}", updatePlayerSessionPolicy);
            // A payload that parses is acknowledged true; its content is only written to the log.
            ackRequest.sendAckData(true);
        } catch (InvalidProtocolBufferException e) {
            log.error("onUpdatePlayerSessionPolicy: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.AcceptPlayerSession")
    @Override
    public void onAcceptPlayerSession(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onAcceptPlayerSession received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.AcceptPlayerSession acceptPlayerSession = Sdk.AcceptPlayerSession.parseFrom(data);
            // Accepting a player session activates it, and that call's boolean is sent back
            // unchanged.
            boolean isSuccessful = playerSessionManager.activatePlayerSession(acceptPlayerSession.getPlayerSessionId());
            log.info("onAcceptPlayerSession data: {}, call succeeded? {}", acceptPlayerSession, isSuccessful);
            ackRequest.sendAckData(isSuccessful);
        } catch (InvalidProtocolBufferException e) {
            log.error("onAcceptPlayerSession: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.RemovePlayerSession")
    @Override
    public void onRemovePlayerSession(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onRemovePlayerSession received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.RemovePlayerSession removePlayerSession = Sdk.RemovePlayerSession.parseFrom(data);
            // Removing a player session completes it; the acknowledgement carries that call's
            // result.
            boolean isSuccessful = playerSessionManager.completePlayerSession(removePlayerSession.getPlayerSessionId());
            log.info("onRemovePlayerSession data: {}", removePlayerSession);
            ackRequest.sendAckData(isSuccessful);
        } catch (InvalidProtocolBufferException e) {
            log.error("onRemovePlayerSession: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.DescribePlayerSessionsRequest")
    @Override
    public void onDescribePlayerSessionsRequest(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("onDescribePlayerSessionsRequest received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());
        try {
            Sdk.DescribePlayerSessionsRequest describePlayerSessionsRequest = Sdk.DescribePlayerSessionsRequest.parseFrom(data);
            log.info("onDescribePlayerSessionsRequest data: {}", describePlayerSessionsRequest);

            // The dispatcher returns the answer already serialised as JSON, which is sent as the
            // second acknowledgement argument after true.
            final String json = describePlayerSessionsDispatcher.enactWithSdkInput(describePlayerSessionsRequest);
            log.info("Sending json: {}", json);
            ackRequest.sendAckData(true, json);
        } catch (InvalidProtocolBufferException e) {
            log.error("onDescribePlayerSessionsRequest: Could not parse data.", e);
            ackRequest.sendAckData(false);
        } catch (NotFoundException e) {
            log.error("onDescribePlayerSessionsRequest: Could not find player sessions.", e);
            ackRequest.sendAckData(false);
        }
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.ReportHealth")
    @Override
    public void onReportHealth(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        try {
            Sdk.ReportHealth reportHealth = Sdk.ReportHealth.parseFrom(data);
            // Unlike the other handlers, this one logs only after parsing and never logs whether
            // an acknowledgement was requested.
            log.info("onReportHealth received from {} with health status: {}", client.getRemoteAddress(),
                    reportHealth.getHealthStatus() ? "healthy" : "unhealthy");
            // The health flag is recorded against the handshake pid.
            hostProcessManager.onReportHealth(parseProcessId(client), reportHealth.getHealthStatus());
            ackRequest.sendAckData(true);
        } catch (InvalidProtocolBufferException e) {
            log.error("onReportHealth: Could not parse data.", e);
            ackRequest.sendAckData(false);
        }
    }

    /**
     * Reads "pID" from the handshake query string on every call; the value is kept nowhere in this
     * class.
     */
    private String parseProcessId(final SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("pID");
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.BackfillMatchmakingRequest")
    @Override
    public void onBackfillMatchmakingRequest(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("BackfillMatchmakingRequest received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());

        // Declared outside the try so the checks below can use it; a parse failure acknowledges
        // false and returns before any check runs.
        Sdk.BackfillMatchmakingRequest backfillMatchmakingRequest;
        try {
            backfillMatchmakingRequest = Sdk.BackfillMatchmakingRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            sendFailure(ackRequest, "onBackfillMatchmakingRequest: Could not parse data.", e);
            return;
        }
        log.info("BackfillMatchmakingRequest data: {}", backfillMatchmakingRequest);

        // Checks run in order: game session ARN present, configuration ARN present, configuration
        // ARN accepted by the ARN parser, player list non-empty; the first one to fail
        // acknowledges false and returns, so each request logs at most one reason.
        // StringUtils.isEmpty is true for null and for "".
        if (StringUtils.isEmpty(backfillMatchmakingRequest.getGameSessionArn())) {
            sendFailure(ackRequest, "Failed to BackfillMatchmakingRequest. GameSessionId is empty and it is required.", null);
            return;
        }

        if (StringUtils.isEmpty(backfillMatchmakingRequest.getMatchmakingConfigurationArn())) {
            sendFailure(ackRequest, "Failed to BackfillMatchmakingRequest. MatchmakingConfigurationArn is empty and it is required.", null);
            return;
        }

        if (!arnParser.isGameLiftArn(backfillMatchmakingRequest.getMatchmakingConfigurationArn())) {
            sendFailure(ackRequest, "Failed to BackfillMatchmakingRequest. MatchmakingConfigurationArn is not a valid arn.", null);
            return;
        }

        if (CollectionUtils.isEmpty(backfillMatchmakingRequest.getPlayersList())) {
            sendFailure(ackRequest, "Failed to BackfillMatchmakingRequest. PlayerList is null or empty and it is required.", null);
            return;
        }

        // A supplied ticket id is echoed back, otherwise a random UUID is made: a request with
        // ticket id "t1" is acknowledged (true, "t1"), one without it (true, a new UUID string).
        String ticketId = StringUtils.isEmpty(backfillMatchmakingRequest.getTicketId()) ? UUID.randomUUID().toString()
                : backfillMatchmakingRequest.getTicketId();

        log.info("BackfillMatchmakingRequest calling BackfillMatchmaking for GameSession: {}", backfillMatchmakingRequest.getGameSessionArn());
        ackRequest.sendAckData(true, ticketId);
    }

    @OnEvent("com.amazon.whitewater.auxproxy.pbuffer.StopMatchmakingRequest")
    @Override
    public void onStopMatchmakingRequest(final SocketIOClient client, final byte[] data, final AckRequest ackRequest) {
        log.info("StopMatchmakingRequest received from: {} and ackRequest requested? {}", client.getRemoteAddress(),
                ackRequest.isAckRequested());

        Sdk.StopMatchmakingRequest stopMatchmakingRequest;
        try {
            stopMatchmakingRequest = Sdk.StopMatchmakingRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            sendFailure(ackRequest, "onStopMatchmakingRequest: Could not parse data.", e);
            return;
        }

        log.info("StopMatchmakingRequest data: {}", stopMatchmakingRequest);

        // Here the ticket id is required rather than generated, and it is checked before the game
        // session and configuration ARNs.
        if (StringUtils.isEmpty(stopMatchmakingRequest.getTicketId())) {
            sendFailure(ackRequest, "Failed to StopMatchmakingRequest. TicketId is empty and it is required.", null);
            return;
        }

        if (StringUtils.isEmpty(stopMatchmakingRequest.getGameSessionArn())) {
            sendFailure(ackRequest, "Failed to StopMatchmakingRequest. GameSessionId is empty and it is required.", null);
            return;
        }

        if (StringUtils.isEmpty(stopMatchmakingRequest.getMatchmakingConfigurationArn())) {
            sendFailure(ackRequest, "Failed to StopMatchmakingRequest. MatchmakingConfigurationArn is empty and it is required.", null);
            return;
        }

        if (!arnParser.isGameLiftArn(stopMatchmakingRequest.getMatchmakingConfigurationArn())) {
            sendFailure(ackRequest, "Failed to StopMatchmakingRequest. MatchmakingConfigurationArn is not a valid arn.", null);
            return;
        }

        log.info("StopMatchmakingRequest calling StopMatchmaking for GameSession: {}", stopMatchmakingRequest.getGameSessionArn());
        // On success the acknowledgement carries no data besides true.
        ackRequest.sendAckData(true);
    }

    /**
     * Validation failures pass a null exception, so only the message is logged; parse failures
     * also log the exception. Either way the SDK receives only false.
     */
    private void sendFailure(final AckRequest ackRequest, final String errorMessage, final Exception e) {
        log.error(errorMessage, e);
        ackRequest.sendAckData(false);
    }
}
