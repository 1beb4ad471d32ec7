/*
 * JSON response holding game sessions and an optional paging token. The list is final and set
 * through the Lombok constructor, while NextToken can be set later and is dropped from the JSON
 * when null.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DescribeGameSessionsOutput {
    @JsonProperty("GameSessions")
    private final List<GameSession> gameSessions;

    @JsonProperty("NextToken")
    private String nextToken;

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
