/*
 * Keeps player sessions in memory and moves each one through RESERVED, ACTIVE and COMPLETED.
 * createPlayerSession copies the game session's address details into a new session, stores it
 * under a generated id and schedules the session itself to run after one minute on a shared
 * scheduler. Activation cancels that scheduled run; completion and terminatePlayerSessions stamp a
 * termination time. Game session data is read from GameSessionManager on each create and capacity
 * check. createPlayerSession checks neither capacity nor game status itself; ensurePlayersCanJoin
 * is the separate check for that.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.GameSessionFullException;
import com.amazonaws.services.gamelift.model.InvalidGameSessionStatusException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.MoreExecutors;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton scope means every injecting caller shares one session map and one scheduler.
 */
@Singleton
public class PlayerSessionManager {
    private static final Logger log = LoggerFactory.getLogger(PlayerSessionManager.class);

    /**
     * These status strings are compared with StringUtils.equals; ACTIVE is also used for the game
     * session's own status in ensurePlayersCanJoin.
     */
    public static final String RESERVED = "RESERVED";
    public static final String ACTIVE = "ACTIVE";
    public static final String COMPLETED = "COMPLETED";
    public static final String TIMEDOUT = "TIMEDOUT";

    /**
     * System property that sets how many scheduler threads run timeout tasks at once.
     */
    static final String MAX_CONCURRENT_PLAYER_RESERVATIONS = "MaxConcurrentPlayerReservations";
    private static final String DEFAULT_THREAD_POOL_SIZE = "16";

    private GameSessionManager gameSessionManager;
    private ScheduledExecutorService scheduler;

    /**
     * Keyed by the generated player session id. Nothing in this class removes entries, so
     * completed sessions stay queryable.
     */
    private final Map<String, PlayerSession> playerSessions = new ConcurrentHashMap<>();

    @Inject
    public PlayerSessionManager(GameSessionManager gameSessionManager) {
        this.gameSessionManager = gameSessionManager;

        // An unset or blank property falls back to 16 threads; a non-numeric value makes parseInt
        // throw here, failing construction.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
            Integer.parseInt(StringUtils.defaultIfBlank(System.getProperty(MAX_CONCURRENT_PLAYER_RESERVATIONS), DEFAULT_THREAD_POOL_SIZE))
        );

        // Guava's exiting wrapper uses daemon threads, so pending timeout tasks do not keep the
        // JVM alive at shutdown.
        scheduler = MoreExecutors.getExitingScheduledExecutorService(executor);
    }

    /**
     * Reserves a slot in the given game session for the given player. The player session's timeout task is
     * scheduled to run after one minute unless the session is activated before then.
     *
     * @param playerSession The player session to create
     * @param gameSessionId The ID of the game session
     */
    public void createPlayerSession(PlayerSession playerSession, String gameSessionId) {
        // The game session is fetched before any field is set, so its IP, port and DNS name can be
        // copied onto the player session.
        GameSession gameSession = gameSessionManager.getGameSession(gameSessionId);

        log.info("Creating player session with id: {} for game session: {}", playerSession.getPlayerId(), gameSessionId);

        playerSession.setGameSessionId(gameSessionId);
        playerSession.setIpAddress(gameSession.getIpAddress());
        playerSession.setPort(gameSession.getPort());
        playerSession.setPlayerStatus(RESERVED);
        playerSession.setDnsName(gameSession.getDnsName());
        playerSession.setCreationTime(getAwsTimestamp());
        // A fresh random UUID makes a key clash practically impossible, so putIfAbsent below
        // effectively always inserts.
        playerSession.setPlayerSessionId(String.format("psess-%s", UUID.randomUUID().toString()));

        // The session is in the map before its timeout task exists, which is why activation checks
        // the task for null.
        playerSessions.putIfAbsent(playerSession.getPlayerSessionId(), playerSession);

        // Set up the timeout process.
        playerSession.setPlayerSessionTimeoutTask(new FutureTask<>(playerSession, true));
        // The FutureTask wraps the session's own run method with result true; cancelling it before
        // one minute passes stops that run.
        scheduler.schedule(playerSession.getPlayerSessionTimeoutTask(), 1, TimeUnit.MINUTES);
    }

    public PlayerSession getPlayerSession(String playerSessionId) {
        PlayerSession playerSession = playerSessions.get(playerSessionId);

        if (playerSession == null) {
            String errorMessage = String.format("PlayerSession: %s, not found.", playerSessionId);
            log.error(errorMessage);
            throw new NotFoundException(errorMessage);
        }

        return playerSession;
    }

    /**
     * Copies the map values into a list first so filtering works on a snapshot while other threads
     * change the map.
     */
    public List<PlayerSession> getPlayerSessionsByGameSessionId(String gameSessionId, String statusFilter) {
        List<PlayerSession> playerSessionList = new ArrayList<>(playerSessions.values())
            .stream()
            .filter(playerSession -> playerSession.getGameSessionId().equals(gameSessionId))
            .collect(Collectors.toList());

        return filterByStatus(playerSessionList, statusFilter);
    }

    public List<PlayerSession> getPlayerSessionsByPlayerId(String playerId, String statusFilter) {
        List<PlayerSession> playerSessionList = new ArrayList<>(playerSessions.values())
            .stream()
            .filter(playerSession -> playerSession.getPlayerId().equals(playerId))
            .collect(Collectors.toList());

        return filterByStatus(playerSessionList, statusFilter);
    }

    /**
     * Returns true if the session is already ACTIVE, or if it was RESERVED and is now ACTIVE. A
     * missing session or any other status, such as COMPLETED or TIMEDOUT, gives false.
     */
    public boolean activatePlayerSession(String playerSessionId) {
        PlayerSession playerSession = playerSessions.get(playerSessionId);

        if (playerSession == null) {
            log.error("PlayerSession wih id {} not found.", playerSessionId);
            return false;
        }

        String playerSessionStatus = playerSession.getPlayerStatus();

        if (StringUtils.equals(playerSessionStatus, ACTIVE)) {
            return true;
        } else if (StringUtils.equals(playerSessionStatus, RESERVED)) {
            // cancel(true) also interrupts the timeout task if it has already started.
            if (playerSession.getPlayerSessionTimeoutTask() != null)
                playerSession.getPlayerSessionTimeoutTask().cancel(true);

            playerSession.setPlayerStatus(ACTIVE);
            return true;
        }


        log.error("Player session status must be {}, but is currently: {}", RESERVED, playerSessionStatus);
        return false;
    }

    /**
     * Returns true if the session is already COMPLETED, or if it was ACTIVE and is now COMPLETED
     * with a termination time. A RESERVED or missing session gives false.
     */
    public boolean completePlayerSession(String playerSessionId) {
        PlayerSession playerSession = playerSessions.get(playerSessionId);

        if (playerSession == null) {
            log.error("PlayerSession wih id {} not found.", playerSessionId);
            return false;
        }

        String playerSessionStatus = playerSession.getPlayerStatus();

        if (StringUtils.equals(playerSessionStatus, COMPLETED)) {
            return true;
        } else if (StringUtils.equals(playerSessionStatus, ACTIVE)) {
            playerSession.setPlayerStatus(COMPLETED);
            playerSession.setTerminationTime(getAwsTimestamp());
            return true;
        }

        log.error("Player session status must be {}, but is currently: {}", ACTIVE, playerSessionStatus);
        return false;
    }

    /**
     * Throws instead of returning a result: InvalidGameSessionStatusException unless the game
     * session is ACTIVE, and GameSessionFullException when the players would not fit.
     */
    public void ensurePlayersCanJoin(int numJoiningPlayers, String gameSessionId) {
        GameSession gameSession = gameSessionManager.getGameSession(gameSessionId);
        String gameSessionStatus = gameSession.getGameStatus();

        if (StringUtils.equals(gameSessionStatus, ACTIVE)) {
            List<PlayerSession> activePlayerSessions = getPlayerSessionsByGameSessionId(gameSessionId, ACTIVE);
            List<PlayerSession> reservedPlayerSessions = getPlayerSessionsByGameSessionId(gameSessionId, RESERVED);

            // Reserved sessions count against capacity as well. With a maximum of 10, 6 active, 2
            // reserved and 3 joining, 11 > 10 throws; with 2 joining, 10 is allowed.
            if ((activePlayerSessions.size() + reservedPlayerSessions.size() + numJoiningPlayers) > gameSession.getMaximumPlayerSessionCount()) {
                throw new GameSessionFullException(String.format("GameSession: %s can not fit %d more players.", gameSessionId, numJoiningPlayers));
            }
        } else {
            throw new InvalidGameSessionStatusException(String.format("GameSession: %s has status: %s. Players can only join ACTIVE game sessions.", gameSessionId, gameSessionStatus));
        }
    }

    /**
     * Sets all ACTIVE player sessions to COMPLETED for a given game session id.
     *
     * @param gameSessionId The ID of the game session
     */
    void terminatePlayerSessions(String gameSessionId) {
        // One timestamp is taken before the loop so every session ended by this call gets the same
        // termination time. RESERVED sessions are left alone, and their timeout tasks stay
        // scheduled.
        Double terminateTime = getAwsTimestamp();

        getPlayerSessionsByGameSessionId(gameSessionId, ACTIVE).forEach(playerSession -> {
            log.info("Setting player session: {} to COMPLETED", playerSession.getPlayerSessionId());
            playerSession.setPlayerStatus(COMPLETED);
            playerSession.setTerminationTime(terminateTime);
        });
    }

    private Double getAwsTimestamp() {
        Instant instant = Instant.now();
        // Builds seconds.millis text and parses it. For example, epoch second 100 and epoch milli
        // 100045 give 45 ms, which %03d pads to "100.045", not "100.45".
        return Double.parseDouble(String.format("%d.%03d", instant.getEpochSecond(), instant.toEpochMilli() - TimeUnit.SECONDS.toMillis(instant.getEpochSecond())));
    }

    /*
        Accessors for tests.
     */
    @VisibleForTesting
    Map<String, PlayerSession> getPlayerSessions() {
        return playerSessions;
    }

    @VisibleForTesting
    ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * A null or empty filter returns the list unchanged; otherwise only exact, case-sensitive
     * status matches are kept.
     */
    private List<PlayerSession> filterByStatus(List<PlayerSession> playerSessionsList, String statusFilter) {
        if (StringUtils.isEmpty(statusFilter)) {
            return playerSessionsList;
        }

        return playerSessionsList.stream()
            .filter(playerSession -> playerSession.getPlayerStatus().equals(statusFilter))
            .collect(Collectors.toList());
    }
}
