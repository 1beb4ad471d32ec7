/*
 * Per-process state for one host process. pid and sdkInvoker are fixed at construction, while the
 * ready flag, port, reserved session id and health flag start false or null and change through
 * Lombok setters.
 */
package com.amazon.gamelift.pojos;

import com.amazon.gamelift.SDKInvokerImpl;
import lombok.Data;

import java.beans.ConstructorProperties;

@Data
public class HostProcess {
    private final String pid;
    private final SDKInvokerImpl sdkInvoker;
    /**
     * Fixed loopback address and host name, the same for every instance.
     */
    public static final String IP_ADDRESS = "127.0.0.1";
    public static final String DNS_NAME = "localhost";

    private boolean processReadyInvoked = false;
    /**
     * Stays null until a port is assigned, so null means no port is set.
     */
    private Integer port = null;
    private String reservedGameSessionId = null;
    private boolean isHealthy = false;

    @ConstructorProperties({"pid", "sdkInvoker"})
    public HostProcess(String pid, SDKInvokerImpl sdkInvoker) {
        this.pid = pid;
        this.sdkInvoker = sdkInvoker;
    }
}
