/*
 * Requires at least one of game session id, player id or player session id for a player session
 * lookup; any single one suffices, and none set throws InvalidRequestException.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class DescribePlayerSessionsBusinessValidator implements BusinessValidator<DescribePlayerSessionsInput> {
    @Override
    public void validate(DescribePlayerSessionsInput input) {
        if (input.getGameSessionId() == null && input.getPlayerId() == null && input.getPlayerSessionId() == null) {
            throw new InvalidRequestException("GameSessionId, PlayerId or PlayerSessionId is required.");
        }
    }
}
