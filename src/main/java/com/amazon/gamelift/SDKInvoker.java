/*
 * Declares the commands sent toward a connected game server process: start a game session, update
 * it, or ask the process to terminate. The session methods share one set of session fields, and
 * the update adds a reason and a ticket id.
 */
package com.amazon.gamelift;

import com.google.protobuf.InvalidProtocolBufferException;

import java.time.Instant;

public interface SDKInvoker {

    /**
     * In SDKInvokerImpl, gamePropertiesJson is parsed as a JSON array of key/value properties and
     * a null port is sent as 0. The call blocks until the game server acknowledges.
     */
    public void startGameSessionRequest(String gameSessionId,
                                        String fleetId,
                                        String gameInstanceName,
                                        int maxPlayers,
                                        String gamePropertiesJson,
                                        String ipAddress,
                                        Integer port,
                                        String gameSessionData,
                                        String matchmakerData,
                                        String dnsName
    ) throws InvalidProtocolBufferException;

    /**
     * Takes the same session fields as startGameSessionRequest, plus an update reason and a
     * backfill ticket id. SDKInvokerImpl skips sending when the client's SDK lacks backfill
     * support.
     */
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
            throws InvalidProtocolBufferException;

    /**
     * The deadline becomes the message's termination time in epoch milliseconds, but only when the
     * receiving SDK supports that field.
     */
    public void processTerminateRequest(Instant deadline);
}
