/*
 * Sends session and termination commands to one connected game server over its Socket.IO client,
 * encoding each as a protobuf message printed to JSON. Optional session fields are added only when
 * the SDKVersionResolver reports that the client's SDK can take them. Blank strings and a null
 * port become empty values because protobuf setters reject null. Start requests block up to three
 * seconds for a Boolean acknowledgement and fail unless it is true. Update and terminate requests
 * are sent without waiting, and an update is dropped when backfill is unsupported.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.pojos.GameProperty;
import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"client", "jsonObjectMapper", "sdkVersionResolver"})))
public class SDKInvokerImpl
        implements SDKInvoker {

    // The single game server connection that every event is sent on and every version check is
    // made against.
    @Getter
    private final SocketIOClient client;
    // Parses the game properties JSON into lists of GameProperty.
    private final ObjectMapper jsonObjectMapper;
    // Decides, per client, which fields and features the connected SDK understands; every optional
    // field and the backfill path consult it.
    private final SDKVersionResolver sdkVersionResolver;

    // Socket.IO event names under which each message is emitted.
    static final String TERMINATE_PROCESS ="TerminateProcess";
    static final String START_GAME_SESSION = "StartGameSession";
    static final String UPDATE_GAME_SESSION = "UpdateGameSession";
    // 3 seconds, that is 3000 ms: the longest a start request blocks waiting for the game server's
    // acknowledgement.
    private static final long TIMEOUT_SDK_ACK_CALLBACK_MILLIS = TimeUnit.SECONDS.toMillis(3);
    // Shared, immutable printer that turns protobuf messages into JSON text, so the game server
    // receives JSON strings rather than binary protobuf.
    private static final JsonFormat.Printer JSON_PRINTER = JsonFormat.printer();

    @Override
    public void startGameSessionRequest(final String gameSessionId,
                                        final String fleetId,
                                        final String gameInstanceName,
                                        final int maxPlayers,
                                        final String gamePropertiesJson,
                                        final String ipAddress,
                                        final Integer port,
                                        final String gameSessionData,
                                        final String matchmakerData,
                                        final String dnsName
    ) throws InvalidProtocolBufferException {
        // Session data and matchmaker data are logged only as present or absent, which keeps their
        // contents out of the logs.
        log.info("In startGameSessionRequest: sessionId={}, fleetId={}, name={}, maxPlayers={}, properties={}, " +
                        "ipAddress={}, port={}, gameSessionData?={}, matchmakerData?={}, dnsName={}",
                gameSessionId,
                fleetId,
                gameInstanceName,
                maxPlayers,
                gamePropertiesJson,
                ipAddress,
                port,
                StringUtils.isNotBlank(gameSessionData),
                StringUtils.isNotBlank(matchmakerData),
                dnsName
        );

        // Builds the whole message first, so a malformed properties JSON fails before anything is
        // sent.
        val activateGameSession = buildActivateGameSession(
                gameSessionId,
                fleetId,
                gameInstanceName,
                maxPlayers,
                gamePropertiesJson,
                ipAddress,
                port,
                gameSessionData,
                matchmakerData,
                dnsName
        );

        // Blocks until the game server acknowledges or the timeout passes; exceptions from the
        // wait reach the caller.
        sendActivateGameSession(gameSessionId, activateGameSession);
    }

    // Assembles the GameSession inside an ActivateGameSession. Field gating matches
    // buildGameSession, except that the properties JSON is always passed to the parser, even when
    // blank.
    private Sdk.ActivateGameSession buildActivateGameSession(final String gameSessionId,
                                                             final String fleetId,
                                                             final String gameInstanceName,
                                                             final int maxPlayers,
                                                             final String gamePropertiesJson,
                                                             final String ipAddress,
                                                             final Integer port,
                                                             final String gameSessionData,
                                                             final String matchmakerData,
                                                             final String dnsName
    ) {
        log.debug("Building game session input");
        // Session id and fleet id are set as given and must be non-null, since protobuf string
        // setters throw on null. A blank name becomes an empty string.
        val gameSessionBuilder = Sdk.GameSession.newBuilder()
                .setGameSessionId(gameSessionId)
                .setFleetId(fleetId)
                .setName(StringUtils.isNotBlank(gameInstanceName) ? gameInstanceName : "")
                .setMaxPlayers(maxPlayers);

        // IP and port go only to SDKs that support them; a null port becomes 0 and a blank address
        // becomes an empty string.
        if(sdkVersionResolver.isIpPortSupported(client)) {
            gameSessionBuilder.setIpAddress(StringUtils.defaultIfBlank(ipAddress, ""))
                    .setPort(null != port ? port : 0);
            // The DNS name sits inside the IP/port check, so it is sent only when both features
            // are supported.
            if(sdkVersionResolver.isTLSConnectionSupported(client)) {
                gameSessionBuilder.setDnsName(StringUtils.defaultIfBlank(dnsName, ""));
            }
        }

        // Session data and matchmaker data are gated on the SDK the same way, with blank values
        // sent as empty strings.
        if(sdkVersionResolver.isDataSupported(client)) {
            gameSessionBuilder.setGameSessionData(StringUtils.isNotBlank(gameSessionData) ? gameSessionData : "")
                    .setMatchmakerData(StringUtils.isNotBlank(matchmakerData) ? matchmakerData : "");
        }

        // A parse failure surfaces here as an UncheckedIOException, before any event is sent.
        val gamePropertiesSdk = constructGameProperties(gamePropertiesJson);
        gameSessionBuilder.addAllGameProperties(gamePropertiesSdk);

        log.debug("Composing Sdk.ActivateGameSession input");
        return Sdk.ActivateGameSession.newBuilder()
                .setGameSession(gameSessionBuilder.build())
                .build();
    }

    // Prints the message as JSON, emits it with an ack callback, then waits. The event is already
    // sent when the wait starts, so after a timeout it is unknown whether the game server acted on
    // it.
    private void sendActivateGameSession(final String gameSessionId,
                                         final Sdk.ActivateGameSession activateGameSession)
            throws InvalidProtocolBufferException {
        log.debug("Sending ActivateGameSession: {} to game server", activateGameSession);
        // A fresh callback is made per send, because its future can be completed only once.
        final BooleanAckCallback ackCallback = new BooleanAckCallback();
        try {
            final String json = JSON_PRINTER.print(activateGameSession);
            log.info("Sending game session object using JSON.");
            client.sendEvent(START_GAME_SESSION,
                    ackCallback,
                    json);
        } catch (InvalidProtocolBufferException e) {
            log.error("startGameSessionRequest: Could not parse data.", e);
            // Rethrown, so the caller sees the print failure and nothing is sent or awaited.
            throw e;
        }
        log.info("Finished sending event to game server to start a game session: {}. Waiting for ack response.", gameSessionId);

        waitForAckResponse(ackCallback);
    }



    @Override
    public void processTerminateRequest(final Instant deadline) {
        log.debug("Sending process terminate request to the SDK with deadline {}.", deadline);
        // An empty TerminateProcess is still sent to SDKs without deadline support; only the
        // deadline field depends on the SDK.
        final Sdk.TerminateProcess.Builder builder = Sdk.TerminateProcess.newBuilder();

        if (sdkVersionResolver.isTerminationDeadlineSupported(client)) {
            log.debug("SDK supports termination deadline.");
            // Sent as epoch milliseconds; for example, an Instant ten seconds after the epoch
            // becomes 10000.
            builder.setTerminationTime(deadline.toEpochMilli());
        }

        try {
            final String json = JSON_PRINTER.print(builder.build());
            // Sent without an ack callback, so this method returns without waiting for any reply
            // from the process.
            client.sendEvent(TERMINATE_PROCESS, json);
        } catch (InvalidProtocolBufferException e) {
            // A print failure is only logged: the caller gets no exception and no termination
            // message goes out.
            log.error("processTerminateRequest: Could not parse data.", e);
        }
    }

    // Converts the ack into the caller's outcome. True returns normally and false throws
    // IllegalStateException. No reply within 3000 ms, or a failed future, throws RuntimeException.
    private void waitForAckResponse(BooleanAckCallback ackCallback) {
        try {
            final Boolean sendEventSuccessful = ackCallback.getAckResult(TIMEOUT_SDK_ACK_CALLBACK_MILLIS, TimeUnit.MILLISECONDS);
            log.info("Received ack response: {}", sendEventSuccessful);
            if (!sendEventSuccessful) {
                throw new IllegalStateException("SDK refused to start the game session.");
            }
        } catch (ExecutionException | TimeoutException ex) {
            throw new RuntimeException("Failed to get ack response from SDK.", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            log.debug("Thread was interrupted while waiting for ack response from SDK");
            throw new RuntimeException("Thread interrupted while waiting for ack response from SDK", ex);
        }
    }


    // Parses a JSON array into GameProperty objects and copies each key/value pair into an
    // Sdk.GameProperty, keeping their order. For example, an array of two entries yields a list of
    // two messages.
    private Collection<Sdk.GameProperty> constructGameProperties(final String gamePropertiesJson) {
        log.debug("Converting local game properties to SDK game properties: {}", gamePropertiesJson);
        val properties = new ArrayList<Sdk.GameProperty>();

        // The anonymous subclass keeps the generic List<GameProperty> type at run time, so Jackson
        // builds GameProperty elements rather than maps.
        TypeReference<List<GameProperty>> typeRef = new TypeReference<List<GameProperty>>() {};

        List<GameProperty> propertiesList;
        try {
            propertiesList = jsonObjectMapper.readerFor(typeRef).readValue(gamePropertiesJson);
        } catch (IOException ioe) {
            // Wrapped as unchecked, so the builder methods need not declare IOException.
            throw new UncheckedIOException(ioe);
        }

        // One builder is reused. Each iteration overwrites both key and value before build, and
        // build returns an independent message, so earlier entries stay as they were.
        final Sdk.GameProperty.Builder gamePropertyBuilder = Sdk.GameProperty.newBuilder();
        propertiesList
                .stream()
                .forEach(gameProperty -> {
                    gamePropertyBuilder.setKey(gameProperty.getKey())
                            .setValue(gameProperty.getValue());
                    properties.add(gamePropertyBuilder.build());
                });
        return properties;
    }

    // Logs the inputs, with the data fields reduced to present or absent, then builds the update
    // and hands it to sendUpdateGameSession.
    @Override
    public void updateGameSessionRequest(String gameSessionId,
                                         String fleetId,
                                         String gameInstanceName,
                                         int maxPlayers,
                                         String gamePropertiesJson,
                                         String ipAddress,
                                         Integer port,
                                         String gameSessionData,
                                         String matchmakerData,
                                         String dnsName,
                                         String updateReason,
                                         String ticketId)
            throws InvalidProtocolBufferException {

        log.info("In updateGameSessionRequest: sessionId={}, fleetId={}, name={}, maxPlayers={}, properties={}, " +
                        "ipAddress={}, port={}, gameSessionData?={}, matchmakerData?={}, dnsName={}, updateReason={}, ticketId={}",
                gameSessionId,
                fleetId,
                gameInstanceName,
                maxPlayers,
                gamePropertiesJson,
                ipAddress,
                port,
                StringUtils.isNotBlank(gameSessionData),
                StringUtils.isNotBlank(matchmakerData),
                dnsName,
                updateReason,
                ticketId
        );

        // Building happens before the backfill check in sendUpdateGameSession, so a malformed
        // properties JSON throws even when the update would be dropped.
        val updateGameSession = buildUpdateGameSession(
                gameSessionId,
                fleetId,
                gameInstanceName,
                maxPlayers,
                gamePropertiesJson,
                ipAddress,
                port,
                gameSessionData,
                matchmakerData,
                dnsName,
                updateReason,
                ticketId
        );

        sendUpdateGameSession(gameSessionId, updateGameSession);
    }

    // Emits the update without an ack, after first checking that the client's SDK supports
    // FlexMatch backfill.
    private void sendUpdateGameSession(final String gameSessionId,
                                         final Sdk.UpdateGameSession updateGameSession)
            throws InvalidProtocolBufferException {
        log.debug("Sending UpdateGameSession: {} to game server", updateGameSession);

        // Unsupported SDKs get nothing: the method logs a warning and returns normally, so callers
        // cannot tell that the update was skipped.
        if (!sdkVersionResolver.isFlexMatchBackfillSupported(client)) {
            log.warn("In updateGameSessionRequest: sessionId={} does not support FlexMatch backfill. Version " +
                    "must be greater than 3.1.8", gameSessionId);
            return;
        }

        log.debug("Sending event to game server");
        String serializedUpdateGameSession;
        try {
            serializedUpdateGameSession = JSON_PRINTER.print(updateGameSession);
        } catch (InvalidProtocolBufferException ipbe) {
            log.error("Could not print JSON sendUpdateGameSession.", ipbe);
            // A print failure is wrapped as an UncheckedIOException rather than rethrown as the
            // declared InvalidProtocolBufferException.
            throw new UncheckedIOException(ipbe);
        }

        client.sendEvent(UPDATE_GAME_SESSION, serializedUpdateGameSession);

        log.debug("Finished sending event to game server to update a game session: {}", gameSessionId);
    }

    // Wraps the GameSession fields together with the backfill ticket id and the update reason.
    // Both go to protobuf setters and so must be non-null.
    private Sdk.UpdateGameSession buildUpdateGameSession(final String gameSessionId,
                                                             final String fleetId,
                                                             final String gameInstanceName,
                                                             final int maxPlayers,
                                                             final String gamePropertiesJson,
                                                             final String ipAddress,
                                                             final Integer port,
                                                             final String gameSessionData,
                                                             final String matchmakerData,
                                                             final String dnsName,
                                                             final String updateGameSessionReason,
                                                             final String ticketId
    ) {
        log.debug("Building update game session input");

        val gameSessionBuilder = buildGameSession(
                gameSessionId,
                fleetId,
                gameInstanceName,
                maxPlayers,
                gamePropertiesJson,
                ipAddress,
                port,
                gameSessionData,
                matchmakerData,
                dnsName
        );

        return Sdk.UpdateGameSession.newBuilder()
                .setGameSession(gameSessionBuilder.build())
                .setBackfillTicketId(ticketId)
                .setUpdateReason(updateGameSessionReason)
                .build();
    }

    // Returns the unbuilt GameSession.Builder rather than a message. It applies the same version
    // gating and blank-to-empty defaults as buildActivateGameSession.
    private Sdk.GameSession.Builder buildGameSession(final String gameSessionId,
                                                         final String fleetId,
                                                         final String gameInstanceName,
                                                         final int maxPlayers,
                                                         final String gamePropertiesJson,
                                                         final String ipAddress,
                                                         final Integer port,
                                                         final String gameSessionData,
                                                         final String matchmakerData,
                                                         final String dnsName
    ) {
        Sdk.GameSession.Builder gameSessionBuilder = Sdk.GameSession.newBuilder()
                .setGameSessionId(gameSessionId)
                .setFleetId(fleetId)
                .setName(StringUtils.isNotBlank(gameInstanceName) ? gameInstanceName : "")
                .setMaxPlayers(maxPlayers);

        if (sdkVersionResolver.isIpPortSupported(client)) {
            log.debug("Adding ip {} and port {} to GameSession object",ipAddress, port);
            gameSessionBuilder.setIpAddress(StringUtils.isNotBlank(ipAddress) ? ipAddress : "");
            gameSessionBuilder.setPort(null != port ? port : 0);

            if (sdkVersionResolver.isTLSConnectionSupported(client)) {
                gameSessionBuilder.setDnsName(StringUtils.isNotBlank(dnsName) ? dnsName : "");
            }
        }

        if (sdkVersionResolver.isDataSupported(client)) {
            log.debug("Adding gameSessionData and matchmakerData to GameSession object", gameSessionData, matchmakerData);
            gameSessionBuilder.setGameSessionData(StringUtils.isNotBlank(gameSessionData) ? gameSessionData : "");
            gameSessionBuilder.setMatchmakerData(StringUtils.isNotBlank(matchmakerData) ? matchmakerData : "");
        }

        // A blank or null properties JSON is skipped, leaving the session with no properties
        // instead of passing it to the JSON parser.
        if (StringUtils.isNotBlank(gamePropertiesJson)) {
            constructGameProperties(gamePropertiesJson).stream().forEach(gameProperty ->
                    gameSessionBuilder.addGameProperties(gameProperty)
            );
        }
        return gameSessionBuilder;
    }

}
