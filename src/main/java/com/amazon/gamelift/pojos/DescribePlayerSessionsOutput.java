/*
 * Response payload for a player-session lookup: a list of sessions plus an optional NextToken for
 * the next page, with null fields omitted on output.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.List;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DescribePlayerSessionsOutput {
    @JsonProperty("PlayerSessions")
    private final List<PlayerSession> playerSessions;

    @JsonProperty("NextToken")
    private String nextToken;

    /**
     * Names the parameter so Jackson can build the object through this constructor, despite there
     * being no no-arg constructor.
     */
    @ConstructorProperties({"playerSessions"})
    public DescribePlayerSessionsOutput(List<PlayerSession> playerSessions) {
        this.playerSessions = playerSessions;
    }
}
