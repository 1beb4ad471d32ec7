package com.amazon.gamelift.managers;

import java.beans.ConstructorProperties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles termination events regarding game processes and sessions
 */
@Singleton
public class GameTerminationManager {

    private final static Logger log =
            LoggerFactory.getLogger(GameTerminationManager.class);

    private final HostProcessManager hostProcessManager;
    private final GameSessionManager gameSessionManager;
    private final PlayerSessionManager playerSessionManager;

    /**
     * Handle the process disconnect event from clients. Terminate PlayerSessions first, GameSession
     * second, lastly remove the HostProcess.
     * @return true if the game process is successfully handled.
     */
    public boolean handleProcessDisconnect(String pid) {
        log.info("Handling process disconnect event for PID: {}" , pid);
        String gameSessionId = hostProcessManager.getGameSessionIdByPid(pid);

        if (StringUtils.isNotEmpty(gameSessionId)) {
            // Player sessions are terminated before the game session, so none are left pointing at
            // a session that has already ended.
            playerSessionManager.terminatePlayerSessions(gameSessionId);
            // If the game session is missing, this returns false and the process is kept
            // registered.
            if (!gameSessionManager.terminateGameSession(gameSessionId)) {
                return false;
            }
        }

        hostProcessManager.removeProcess(pid);
        return true;
    }

    /**
     * Handle the game session terminate event. Terminate PlayerSessions and GameSession, and then
     * release the host process reservation.
     * @return true if the game session is terminated successfully
     */
    public boolean handleGameSessionTerminate(String gameSessionId) {
        log.info("Handling game session terminate event for game session: {}", gameSessionId);

        // Player sessions are terminated even if the game session turns out to be unknown.
        playerSessionManager.terminatePlayerSessions(gameSessionId);

        if (!gameSessionManager.terminateGameSession(gameSessionId)) {
            return false;
        }

        // The reservation is released only after a successful termination, so the process becomes
        // free for a new game session.
        hostProcessManager.removeReservation(gameSessionId);
        return true;
    }


    @ConstructorProperties({ "hostProcessManager", "gameSessionManager", "playerSessionManager"})
    @Inject
    public GameTerminationManager(HostProcessManager hostProcessManager, GameSessionManager gameSessionManager,
                                  PlayerSessionManager playerSessionManager) {
        this.hostProcessManager = hostProcessManager;
        this.gameSessionManager = gameSessionManager;
        this.playerSessionManager = playerSessionManager;
    }
}
