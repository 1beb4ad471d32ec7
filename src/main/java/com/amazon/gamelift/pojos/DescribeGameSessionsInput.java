/*
 * JSON request for describing game sessions, with capitalized property names. Every field is a
 * nullable object type, so an absent value stays null, and null fields are omitted on
 * serialization. Limit is an Integer rather than an int, so "not given" differs from zero. Lombok
 * @Data supplies the getters, equals, hashCode and toString.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DescribeGameSessionsInput {

    @JsonProperty("AliasId")
    private String aliasId;

    @JsonProperty("FleetId")
    private String fleetId;

    @JsonProperty("GameSessionId")
    private String gameSessionId;

    @JsonProperty("StatusFilter")
    private String statusFilter;

    @JsonProperty("Limit")
    private Integer limit;

    /**
     * Paging token returned by an earlier response's NextToken.
     */
    @JsonProperty("NextToken")
    private String nextToken;

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public void setGameSessionId(String gameSessionId) {
        this.gameSessionId = gameSessionId;
    }

    public void setStatusFilter(String statusFilter) {
        this.statusFilter = statusFilter;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
