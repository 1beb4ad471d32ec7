/*
 * Mutable description of one game session, mapped field by field to capitalized JSON keys. Null
 * fields are left out, and Lombok generates all getters and setters.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GameSession {
    @JsonProperty("FleetId")
    private String fleetId;

    @JsonProperty("AliasId")
    private String aliasId;

    @JsonProperty("CreatorId")
    private String creatorId;

    @JsonProperty("IdempotencyToken")
    private String idempotencyToken;

    @JsonProperty("GameSessionId")
    private String gameSessionId;

    /**
     * Boxed, so an unknown maximum stays null and is omitted from the JSON.
     */
    @JsonProperty("MaximumPlayerSessionCount")
    private Integer maximumPlayerSessionCount;

    @JsonProperty("GameProperties")
    private List<GameProperty> gameProperties;

    /**
     * The JSON key is Name while the Java property is gameSessionName; the same kind of rename
     * applies to Status and gameStatus below.
     */
    @JsonProperty("Name")
    private String gameSessionName;

    @JsonProperty("IpAddress")
    private String ipAddress;

    /**
     * Primitive int defaults to 0 and is never null, so NON_NULL never hides it and Port always
     * appears in the JSON.
     */
    @JsonProperty("Port")
    private int port;

    @JsonProperty("Status")
    private String gameStatus;

    @JsonProperty("GameSessionData")
    private String gameSessionData;

    @JsonProperty("MatchmakerData")
    private String matchmakerData;

    @JsonProperty("DnsName")
    private String dnsName;
}
