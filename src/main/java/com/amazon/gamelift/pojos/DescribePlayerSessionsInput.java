/*
 * Request payload for looking up player sessions. Jackson maps each field to its capitalized JSON
 * key and leaves null fields out; Lombok's @Data supplies the accessors.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DescribePlayerSessionsInput {

    @JsonProperty("GameSessionId")
    private String gameSessionId;

    @JsonProperty("PlayerId")
    private String playerId;

    @JsonProperty("PlayerSessionId")
    private String playerSessionId;

    /**
     * The Java name differs from the JSON key, so code must use getStatusFilter while the wire
     * form says PlayerSessionStatusFilter.
     */
    @JsonProperty("PlayerSessionStatusFilter")
    private String statusFilter;

    /**
     * Boxed Integer, so an unset limit stays null and is omitted rather than sent as 0.
     */
    @JsonProperty("Limit")
    private Integer limit;

    @JsonProperty("NextToken")
    private String nextToken;
}
