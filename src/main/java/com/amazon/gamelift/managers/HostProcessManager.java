/*
 * Tracks the game server processes that connected through the SDK, keyed by pid, and hands them
 * out to game sessions. A process is added on client connect and can be reserved only after
 * ProcessReady marks it ready and healthy with an empty reservation; health reports move it in and
 * out of eligibility. reserveHostProcess claims the first eligible process for a session id,
 * removeReservation frees it again, and removeProcess drops the entry entirely.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.SDKInvokerImpl;
import com.amazon.gamelift.pojos.HostProcess;
import com.amazonaws.services.gamelift.model.FleetCapacityExceededException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks SDK-connected processes by pid. An empty reservedGameSessionId means the process is free;
 * otherwise it holds the id of the reserved game session.
 */
@Singleton
public class HostProcessManager {

    private final static Logger log = LoggerFactory.getLogger(HostProcessManager.class);

    /**
     * Iteration order of this map is not defined, so which eligible process reserveHostProcess
     * picks is unspecified.
     */
    private final Map<String, HostProcess> hostProcesses = new ConcurrentHashMap<>();

    public void onClientConnect(String pid, SDKInvokerImpl sdkInvoker) {
        // putIfAbsent keeps the existing entry when the same pid connects again, so the first SDK
        // invoker and the existing state are retained.
        hostProcesses.putIfAbsent(pid, new HostProcess(pid, sdkInvoker));
    }

    /**
     * An unknown pid throws here, unlike onProcessReady. Health is written and logged only when
     * the reported value differs from the stored one.
     */
    public void onReportHealth(String pid, boolean reportedHealth) {
        final HostProcess hostProcess = hostProcesses.get(pid);
        if (hostProcess == null) {
            String message = String.format("No process with pID: %s exists! Unable to report health.", pid);
            log.error(message);
            throw new RuntimeException(message);
        }
        if (hostProcess.isHealthy() != reportedHealth) {
            log.info("Process (pID: {}) health changed from {} to {}!",
                    pid, hostProcess.isHealthy(), reportedHealth);

            hostProcess.setHealthy(reportedHealth);
        }
    }

    public void onProcessReady(String pid, int port) {
        final HostProcess hostProcess = hostProcesses.get(pid);
        // This is only logged, never thrown: a ProcessReady for an unknown pid is dropped and
        // nothing is registered.
        if (hostProcess == null) {
            // SDK Interaction: The callback from InitSDK has not succeeded or not invoked before.
            RuntimeException e = new RuntimeException(String.format(
                    "ProcessReady did not find a process with pID: %s! Was InitSDK() invoked?", pid));
            log.error(e.toString());

            return;
        }

        // A repeat call is allowed and runs the steps below again, which also clears any existing
        // reservation.
        if (hostProcess.isProcessReadyInvoked()) {
            log.warn("Process state already exists for process with pID: {}! " +
                            "Is ProcessReady(...) invoked more than once?",
                    pid);
        }

        hostProcess.setPort(port);
        hostProcess.setHealthy(true);
        // The process counts as free from here on, so reserveHostProcess can claim it once this
        // method finishes.
        hostProcess.setReservedGameSessionId("");
        hostProcess.setProcessReadyInvoked(true);

        log.info("Registered new process {}, {}, {}", hostProcess.isHealthy(), hostProcess.isProcessReadyInvoked(),
                hostProcess.getReservedGameSessionId());
     }

    /**
     * Remove game host process from local game server
     */
    void removeProcess(String pid) {
        // The entry is removed whatever its reservation is, so any game session id held on it is
        // dropped along with it.
        hostProcesses.remove(pid);
    }

    /**
     * Allocates / reserves one process for creating a game session
     * @return HostProcess if process is reserved successfully.
     */
    synchronized HostProcess reserveHostProcess(String gameSessionId) {
        // A process is eligible when it is healthy, ProcessReady has been seen and it has no
        // reservation. If none is eligible, FleetCapacityExceededException is thrown, which
        // GameLiftHttpHandler answers with 500. The method is synchronized so that two concurrent
        // creates cannot claim the same process.
        Map.Entry<String, HostProcess> hostProcessEntry = hostProcesses.entrySet().stream()
                .filter(entry -> entry.getValue().isHealthy() && entry.getValue().isProcessReadyInvoked()
                        && StringUtils.isEmpty(entry.getValue().getReservedGameSessionId()))
                .findFirst()
                .orElseThrow(() -> new FleetCapacityExceededException("No available process."));

        hostProcessEntry.getValue().setReservedGameSessionId(gameSessionId);
        log.info("Reserved process: {} for gameSession: {}", hostProcessEntry.getKey(), gameSessionId);
        return hostProcessEntry.getValue();
    }

    /**
     * Removes the specified game session ID reservation on a host process
     */
    void removeReservation(String gameSessionId) {
        // Finds the first process reserved for this id and resets it to free; if none matches,
        // only a warning is logged. For example, after a failed SDK start, this frees the process
        // that createGameSession reserved moments earlier.
        Optional<Map.Entry<String, HostProcess>> hostProcessEntry = hostProcesses.entrySet().stream()
                .filter(entry -> StringUtils.equals(entry.getValue().getReservedGameSessionId(), gameSessionId))
                .findFirst();

        if (hostProcessEntry.isPresent()) {
            hostProcessEntry.get().getValue().setReservedGameSessionId("");
            log.info("Removed reservation {} on process with id: {}", gameSessionId, hostProcessEntry.get().getKey());
        } else {
            log.warn("No host process found that is currently reserved for game session: {}", gameSessionId);
        }
    }

    String getGameSessionIdByPid(String pid) {
        // For an unknown pid, get returns null and this throws NullPointerException. A free
        // process returns the empty string, which handleProcessDisconnect treats as having no game
        // session.
        return hostProcesses.get(pid).getReservedGameSessionId();
    }

    @VisibleForTesting
    Map<String, HostProcess> getHostProcesses() {
        return hostProcesses;
    }
}
