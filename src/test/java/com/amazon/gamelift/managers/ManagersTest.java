/*
 * Drives the host process, game session and player session managers directly. Game server sockets
 * are Mockito mocks wrapped in a real SDKInvokerImpl, so each test picks whether StartGameSession
 * is acknowledged with true, with false or not at all. A process must pass through onClientConnect
 * and onProcessReady before reserveHostProcess can pick it, and GameSessionManager reserves
 * through the HostProcessManager it is given. The player session test mocks GameSessionManager, so
 * only PlayerSessionManager's own counting and timeouts are tested.
 */
package com.amazon.gamelift.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.amazon.gamelift.SDKInvokerImpl;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazonaws.services.gamelift.model.FleetCapacityExceededException;
import com.amazonaws.services.gamelift.model.GameSessionFullException;
import com.amazonaws.services.gamelift.model.InternalServiceException;
import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class ManagersTest {

    /**
     * Each session is in fleet "fleet" with room for two players; the nullable token and id let
     * callers reach every naming case.
     */
    private static GameSession gameSession(String idempotencyToken, String gameSessionId) {
        GameSession gameSession = new GameSession();
        gameSession.setFleetId("fleet");
        gameSession.setMaximumPlayerSessionCount(2);
        gameSession.setIdempotencyToken(idempotencyToken);
        gameSession.setGameSessionId(gameSessionId);
        return gameSession;
    }

    /**
     * A game server's socket that answers StartGameSession with the given ack, or never when null.
     */
    private static SDKInvokerImpl invokerAcking(Boolean ack) {
        SocketIOClient client = mock(SocketIOClient.class);
        when(client.getHandshakeData()).thenReturn(new HandshakeData(new DefaultHttpHeaders(),
                Map.of("sdkVersion", List.of("4.0.2")), null, "/", false));
        // Argument 1 of sendEvent is the ack callback, and onSuccess plays the server's answer; a
        // null ack never calls it, like a server that stays silent.
        Mockito.doAnswer(invocation -> {
            if (ack != null) {
                ((AckCallback<Boolean>) invocation.getArgument(1)).onSuccess(ack);
            }
            return null;
        }).when(client).sendEvent(any(), any(AckCallback.class), any());
        return new SDKInvokerImpl(client, new ObjectMapper(), new SDKVersionResolver());
    }

    @Test
    void onlyAHealthyReadyFreeProcessIsReserved() {
        // Only "ready" is eligible: "connected" never reports ready, and "unhealthy" reports ready
        // but then bad health.
        HostProcessManager hostProcesses = new HostProcessManager();
        hostProcesses.onClientConnect("connected", null);
        hostProcesses.onClientConnect("unhealthy", null);
        hostProcesses.onProcessReady("unhealthy", 7001);
        hostProcesses.onReportHealth("unhealthy", false);
        hostProcesses.onClientConnect("ready", null);
        hostProcesses.onProcessReady("ready", 7002);

        assertEquals("ready", hostProcesses.reserveHostProcess("gs-1").getPid());
        // The one eligible process is now held, so a second request fails for capacity.
        assertThrows(FleetCapacityExceededException.class, () -> hostProcesses.reserveHostProcess("gs-2"));

        // A new ProcessReady, or removing the reservation below, makes the same process reservable
        // again.
        hostProcesses.onProcessReady("ready", 7002);
        assertEquals("ready", hostProcesses.reserveHostProcess("gs-2").getPid());

        hostProcesses.removeReservation("gs-2");
        assertEquals("ready", hostProcesses.reserveHostProcess("gs-3").getPid());
    }

    @Test
    void aGameSessionIsNamedByTokenThenGivenIdThenAnArn() {
        HostProcessManager hostProcesses = new HostProcessManager();
        hostProcesses.onClientConnect("pid", invokerAcking(true));
        GameSessionManager gameSessions = new GameSessionManager(new ObjectMapper(), hostProcesses);

        // Each creation holds the process, so it reports ready before every one. The cases: a
        // token wins over a given id, a given id serves when there is no token, and a blank token
        // without an id gets a generated ARN.
        for (GameSession gameSession : List.of(gameSession("token", "given"), gameSession(null, "given"), gameSession(" ", null))) {
            hostProcesses.onProcessReady("pid", 7000);
            gameSessions.createGameSession(gameSession);
        }

        assertTrue(gameSessions.gameSessionExists("token"));
        assertTrue(gameSessions.gameSessionExists("given"));
        assertEquals(3, gameSessions.getFilteredGameSessions("fleet", null).size());
        // The generated ARN has region local, an empty account and the fleet in its resource.
        assertTrue(gameSessions.getFilteredGameSessions("fleet", null).stream().anyMatch(gameSession ->
                gameSession.getGameSessionId().startsWith("arn:aws:gamelift:local::gamesession/fleet/gsess-")));
    }

    @Test
    void aRefusedOrUnackedStartIsRolledBack() {
        // false is a refused start and null an unanswered one; each runs on fresh managers.
        for (Boolean ack : new Boolean[]{false, null}) {
            HostProcessManager hostProcesses = new HostProcessManager();
            hostProcesses.onClientConnect("pid", invokerAcking(ack));
            hostProcesses.onProcessReady("pid", 7000);
            GameSessionManager gameSessions = new GameSessionManager(new ObjectMapper(), hostProcesses);

            assertThrows(InternalServiceException.class, () -> gameSessions.createGameSession(gameSession("token", null)));

            // The failed start leaves no session under its token and no hold on the process.
            assertFalse(gameSessions.gameSessionExists("token"));
            assertEquals("pid", hostProcesses.reserveHostProcess("next").getPid());
        }
    }

    @Test
    void reservedAndActivePlayersCountAndAnUnacceptedReservationTimesOut() {
        GameSession gameSession = gameSession(null, "gs");
        // GameSessionManager is mocked, so this active session with two places is all
        // PlayerSessionManager sees.
        gameSession.setGameStatus(GameSessionManager.ACTIVE);
        GameSessionManager gameSessions = mock(GameSessionManager.class);
        when(gameSessions.getGameSession("gs")).thenReturn(gameSession);
        PlayerSessionManager playerSessions = new PlayerSessionManager(gameSessions);
        PlayerSession accepted = new PlayerSession();
        PlayerSession reserved = new PlayerSession();
        playerSessions.createPlayerSession(accepted, "gs");
        playerSessions.createPlayerSession(reserved, "gs");
        assertTrue(playerSessions.activatePlayerSession(accepted.getPlayerSessionId()));
        // A second activation of an already active session still returns true.
        assertTrue(playerSessions.activatePlayerSession(accepted.getPlayerSessionId()));

        // One active and one reserved player fill both places.
        assertThrows(GameSessionFullException.class, () -> playerSessions.ensurePlayersCanJoin(1, "gs"));

        // Running the timeout tasks by hand replaces waiting for them: the accepted session stays
        // ACTIVE, and only the reserved one times out, can no longer be activated and frees its
        // place.
        accepted.getPlayerSessionTimeoutTask().run();
        reserved.getPlayerSessionTimeoutTask().run();
        assertEquals(PlayerSessionManager.ACTIVE, accepted.getPlayerStatus());
        assertEquals(PlayerSessionManager.TIMEDOUT, reserved.getPlayerStatus());
        assertFalse(playerSessions.activatePlayerSession(reserved.getPlayerSessionId()));
        playerSessions.ensurePlayersCanJoin(1, "gs");

        assertTrue(playerSessions.completePlayerSession(accepted.getPlayerSessionId()));
        // Completing twice also returns true, and the session records when it ended.
        assertTrue(playerSessions.completePlayerSession(accepted.getPlayerSessionId()));
        assertEquals(PlayerSessionManager.COMPLETED, accepted.getPlayerStatus());
        assertNotNull(accepted.getTerminationTime());
    }
}
