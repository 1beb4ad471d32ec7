/*
 * Holds the in-memory game sessions and drives their lifecycle. createGameSession chooses an id,
 * reserves a free host process through HostProcessManager, copies that process's address and port
 * onto the session, stores the session as ACTIVATING and asks the process's SDK invoker to start
 * it. If that call throws, the stored session and the reservation are both undone. Later calls
 * move a session to ACTIVE (only from ACTIVATING) or to TERMINATED, and lookups and fleet/status
 * filtering read the same concurrent map.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.HostProcess;
import com.amazonaws.services.gamelift.model.InternalServiceException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.annotations.VisibleForTesting;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GameSessionManager {

    private final static Logger log =
            LoggerFactory.getLogger(GameSessionManager.class);

    private final ObjectMapper jsonObjectMapper;
    private final HostProcessManager hostProcessManager;
    /**
     * Keyed by game session id. Terminated sessions stay here with status TERMINATED; the only
     * method in this class that removes an entry is the failed-start rollback in
     * createGameSession.
     */
    private final Map<String, GameSession> gameSessions = new ConcurrentHashMap<>();

    /**
     * Status values stored on a GameSession. The transitions made here are: set to ACTIVATING on
     * create, ACTIVATING to ACTIVE, and any status to TERMINATED.
     */
    @VisibleForTesting
    static final String ACTIVATING = "ACTIVATING";
    @VisibleForTesting
    static final String ACTIVE = "ACTIVE";
    @VisibleForTesting
    static final String TERMINATED = "TERMINATED";

    public void createGameSession(GameSession gameSession) {

        // The id is taken in this order: the idempotency token, then a caller-supplied id, then a
        // generated ARN; blank strings count as absent. For example, token "  ", a null id and
        // fleet "fleet-1" give "arn:aws:gamelift:local::gamesession/fleet-1/gsess-<uuid>". The ARN
        // is generated on every call, even when it is not used, because arguments are evaluated
        // first. If no process is free, reserveHostProcess throws before anything is stored.
        String gameSessionId = StringUtils.defaultIfBlank(gameSession.getIdempotencyToken(),
                StringUtils.defaultIfBlank(gameSession.getGameSessionId(),
                        generateGameSessionArn(gameSession.getFleetId())));
        gameSession.setGameSessionId(gameSessionId);

        // allocate resources on a local host
        final HostProcess hostProcess = hostProcessManager.reserveHostProcess(gameSessionId);
        // Host data overwrites any IP, port or DNS name the caller sent, so the session always
        // points at the reserved process.
        updateGameSessionWithHostData(gameSession, hostProcess);
        // The status is set before the SDK call. The session becomes ACTIVE only when
        // activateGameSession is called later.
        gameSession.setGameStatus(ACTIVATING);

        // store the game session
        gameSessions.put(gameSession.getGameSessionId(), gameSession);

        // writerFor(List.class) serialises the game properties as a JSON array; a null list is
        // sent as "[]".
        ObjectWriter gameSessionObjectWriter = jsonObjectMapper.writerFor(List.class);

        try {
            // The session is already stored in the map while this call runs, so it can be looked
            // up by id during the start request.
            hostProcess.getSdkInvoker().startGameSessionRequest(
                    gameSession.getGameSessionId(),
                    gameSession.getFleetId(),
                    gameSession.getGameSessionName(),
                    gameSession.getMaximumPlayerSessionCount(),
                    gameSessionObjectWriter.writeValueAsString(Optional.ofNullable(gameSession.getGameProperties())
                            .orElse(Collections.emptyList())),
                    gameSession.getIpAddress(),
                    gameSession.getPort(),
                    gameSession.getGameSessionData(),
                    gameSession.getMatchmakerData(),
                    gameSession.getDnsName()
            );
        } catch (Exception e ) {
            // Rollback: the map entry and the process reservation are both undone, and the cause
            // is then rethrown as InternalServiceException, which GameLiftHttpHandler answers with
            // 500.
            log.error("An error occurred when calling SDK to create the game session: {}", e);
            gameSessions.remove(gameSession.getGameSessionId());
            hostProcessManager.removeReservation(gameSession.getGameSessionId());
            throw new InternalServiceException(e.getMessage());
        }
    }

    /**
     * Unlike gameSessionExists, a missing id throws NotFoundException (a 400 through the HTTP
     * handler) instead of returning a flag. A null id makes ConcurrentHashMap.get throw
     * NullPointerException.
     */
    public GameSession getGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession == null) {
            String errorMessage = String.format("GameSession: %s, not found!", gameSessionId);
            log.error(errorMessage);
            throw new NotFoundException(errorMessage);
        }
        return gameSession;
    }

    private  void updateGameSessionWithHostData(GameSession gameSession, HostProcess hostProcess) {
        gameSession.setIpAddress(HostProcess.IP_ADDRESS);
        gameSession.setPort(hostProcess.getPort());
        gameSession.setDnsName(HostProcess.DNS_NAME);
    }

    /**
     * The null check is needed because ConcurrentHashMap.get rejects a null key with
     * NullPointerException.
     */
    public boolean gameSessionExists(String gameSessionId) {
        return gameSessionId != null && this.gameSessions.get(gameSessionId) != null;
    }

    /**
     * Works on a snapshot of the values. A null fleetId matches only sessions whose fleet id is
     * also null, and a null statusFilter skips status filtering. For example, fleet "f1" with
     * filter "ACTIVE" returns only that fleet's active sessions.
     */
    public List<GameSession> getFilteredGameSessions(String fleetId, String statusFilter) {
        List<GameSession> gameSessionList = new ArrayList<>(gameSessions.values());
        gameSessionList =  gameSessionList.stream().filter(gameSession ->
                StringUtils.equals(gameSession.getFleetId(), fleetId)).collect(Collectors.toList());
        if (statusFilter == null) {
            return gameSessionList;
        }
        return gameSessionList.stream().filter(gameSession ->
                StringUtils.equals(gameSession.getGameStatus(), statusFilter)).collect(Collectors.toList());
    }

    /**
     * Synchronized together with terminateGameSession, so this status check and update cannot
     * interleave with a termination. A second activation, or an attempt to activate a TERMINATED
     * session, returns false.
     */
    public synchronized boolean activateGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession == null) {
            log.error("GameSession with id {} does not exist.", gameSessionId);
            return false;
        }

        String gameSessionStatus = gameSession.getGameStatus();
        if (StringUtils.equals(gameSessionStatus, ACTIVATING)) {
            gameSession.setGameStatus(ACTIVE);
            return true;
        }
        log.error("GameSession current status is: {}, but must be: {} to activate.", gameSessionStatus, ACTIVATING);
        return false;
    }

    /**
     * Marks the session TERMINATED from any status, including one that is already TERMINATED, and
     * returns true. It does not touch player sessions or the host reservation.
     */
    public synchronized boolean terminateGameSession(String gameSessionId) {
        GameSession gameSession = gameSessions.get(gameSessionId);
        if (gameSession != null) {
            gameSession.setGameStatus(TERMINATED);
            return true;
        }
        log.error("GameSession with id {} does not exist.", gameSessionId);
        return false;
    }

    /**
     * The fleet id is inserted unchanged, so a null fleet id appears as the text "null" in the
     * ARN.
     */
    private String generateGameSessionArn(String fleetId) {
        String gameSessionId = String.format("gsess-%s", UUID.randomUUID().toString());
        return String.format("arn:aws:gamelift:local::gamesession/%s/%s", fleetId, gameSessionId);
    }

    /**
     * Returns the live map, so changes a test makes to it also change this manager's state.
     */
    @VisibleForTesting
    Map<String, GameSession> getGameSessions() {
        return gameSessions;
    }


    @ConstructorProperties({ "jsonObjectMapper", "hostProcessManager" })
    @Inject
    public GameSessionManager(ObjectMapper jsonObjectMapper, HostProcessManager hostProcessManager) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.hostProcessManager = hostProcessManager;
    }
}
