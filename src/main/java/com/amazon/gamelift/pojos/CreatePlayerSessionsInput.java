/*
 * JSON request for creating player sessions in a game session, using capitalized property names.
 * Lombok @Data generates the getters, equals, hashCode and toString, and null fields are left out
 * when serialized.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreatePlayerSessionsInput {
    @JsonProperty("GameSessionId")
    private String gameSessionId;

    @JsonProperty("PlayerDataMap")
    private Map<String, String> playerDataMap;

    /**
     * The player ids for which sessions are requested.
     */
    @JsonProperty("PlayerIds")
    private List<String> playerIds;

    public void setGameSessionId(String gameSessionId) {
        this.gameSessionId = gameSessionId;
    }

    public void setPlayerDataMap(Map<String, String> playerDataMap) {
        this.playerDataMap = playerDataMap;
    }

    public void setPlayerIds(List<String> playerIds) {
        this.playerIds = playerIds;
    }
}
