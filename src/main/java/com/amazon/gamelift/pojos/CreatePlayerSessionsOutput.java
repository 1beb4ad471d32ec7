/*
 * JSON response wrapping the created player sessions. Because the field is final, Lombok @Data
 * gives it a constructor taking the list and no setter.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreatePlayerSessionsOutput {
    @JsonProperty("PlayerSessions")
    private final List<PlayerSession> playerSessions;

}
