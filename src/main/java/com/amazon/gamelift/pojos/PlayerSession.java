/*
 * Holds one player session as a Jackson-mapped record, with the JSON names given per field and
 * null fields left out, and converts it to the protobuf Sdk.PlayerSession message. Lombok's @Data
 * supplies accessors, equals, hashCode and toString. Running it as a Runnable logs a timeout and
 * sets the status to the manager's timed-out value.
 */
package com.amazon.gamelift.pojos;

import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.FutureTask;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlayerSession implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PlayerSession.class);

    @JsonProperty("FleetId")
    private String fleetId;

    @JsonProperty("GameSessionId")
    private String gameSessionId;

    @JsonProperty("PlayerSessionId")
    private String playerSessionId;

    @JsonProperty("PlayerId")
    private String playerId;
    
    @JsonProperty("PlayerData")
    private String playerData;

    @JsonProperty("IpAddress")
    private String ipAddress;

    /**
     * A primitive int, so NON_NULL never drops it, and an unset port serializes and converts as 0.
     */
    @JsonProperty("Port")
    private int port;

    @JsonProperty("Status")
    private String playerStatus;

    @JsonProperty ("CreationTime")
    private Double creationTime;
    
    @JsonProperty ("TerminationTime")
    private Double terminationTime;

    @JsonProperty("DnsName")
    private String dnsName;

    /**
     * Left out of JSON but still part of the Lombok equals, hashCode and toString; nothing in this
     * class creates, runs or cancels it.
     */
    @JsonIgnore
    private FutureTask<Boolean> playerSessionTimeoutTask;

    /**
     * Changes only the status, without checking its current value first, so any status is
     * overwritten.
     */
    @Override
    public void run() {
        log.info("Player, {}, never joined - reserved player session has timed out.", playerSessionId);
        this.playerStatus = PlayerSessionManager.TIMEDOUT;
    }

    public Sdk.PlayerSession toSDK() {
        int moveThousandsDecimal = 1000;
        Sdk.PlayerSession.Builder sdkPlayerSessionBuilder = Sdk.PlayerSession.newBuilder();

        // These two fields are set without a null check; protobuf builder setters throw
        // NullPointerException on null, so playerSessionId must be set before toSDK is called.
        sdkPlayerSessionBuilder.setPlayerSessionId(this.playerSessionId);
        sdkPlayerSessionBuilder.setPort(this.port);

        // Each optional field is copied only when non-null; otherwise the proto default (empty
        // string or 0) stays.
        if (this.fleetId != null) {
            sdkPlayerSessionBuilder.setFleetId(this.fleetId);
        }
        if (this.gameSessionId != null) {
            sdkPlayerSessionBuilder.setGameSessionId(this.gameSessionId);
        }
        if (this.ipAddress != null) {
            sdkPlayerSessionBuilder.setIpAddress(this.ipAddress);
        }
        if (this.playerId != null) {
            sdkPlayerSessionBuilder.setPlayerId(this.playerId);
        }
        if (this.playerStatus != null) {
            sdkPlayerSessionBuilder.setStatus(this.playerStatus);
        }
        if (this.playerData != null) {
            sdkPlayerSessionBuilder.setPlayerData(this.playerData);
        }
        // Scales by 1000 and truncates toward zero through longValue, so 3.25 becomes 3250 and
        // 0.0017 becomes 1.
        if (this.creationTime != null) {
            sdkPlayerSessionBuilder.setCreationTime(Double.valueOf(this.creationTime * moveThousandsDecimal).longValue());
        }
        if (this.terminationTime != null) {
            sdkPlayerSessionBuilder.setTerminationTime(Double.valueOf(this.terminationTime * moveThousandsDecimal).longValue());
        }

        return sdkPlayerSessionBuilder.build();

    }

}
