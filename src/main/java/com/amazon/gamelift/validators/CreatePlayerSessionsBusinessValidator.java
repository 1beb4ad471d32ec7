/*
 * Rejects a batch player session request lacking a game session id or a player id list; only null
 * is refused, so an empty list passes, and the game session id is checked first.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class CreatePlayerSessionsBusinessValidator implements BusinessValidator<CreatePlayerSessionsInput> {
    @Override
    public void validate(CreatePlayerSessionsInput input) {
        if (input.getGameSessionId() == null) {
            throw new InvalidRequestException("GameSessionId is required.");
        }
        if (input.getPlayerIds() == null) {
            throw new InvalidRequestException("PlayerIds is required.");
        }
    }
}
