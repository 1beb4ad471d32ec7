/*
 * Immutable error payload pairing a message with an exception type name. Both values are fixed at
 * construction, and a null one is dropped from the JSON.
 */
package com.amazon.gamelift.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.beans.ConstructorProperties;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ErrorOutput {
    @JsonProperty(value="Message")
    private final String message;

    /**
     * Serialized under the literal key __type, not a capitalized name like the other fields.
     */
    @JsonProperty(value="__type")
    private final String exceptionType;

    @ConstructorProperties({"message", "exceptionType"})
    public ErrorOutput(String message, String exceptionType) {
        this.message = message;
        this.exceptionType = exceptionType;
    }
}
