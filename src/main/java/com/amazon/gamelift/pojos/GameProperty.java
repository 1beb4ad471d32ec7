package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * A key and value pair of a game session; the JSON names are capitalised like the other pojos.
 */
@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GameProperty {
    /**
     * Both fields are left out of the JSON when null, so a pair with neither set is written as {}.
     */
    @JsonProperty("Key")
    private String key;

    @JsonProperty("Value")
    private String value;
}
