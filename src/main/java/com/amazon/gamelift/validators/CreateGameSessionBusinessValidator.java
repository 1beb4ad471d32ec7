/*
 * Rejects a game session create request that lacks a fleet id or a maximum player session count;
 * the fleet id is checked first, so its message wins when both are missing.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.GameSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class CreateGameSessionBusinessValidator implements BusinessValidator<GameSession> {
    @Override
    public void validate(GameSession input) {
        if (input.getFleetId() == null) {
            throw new InvalidRequestException("FleetId is required.");
        }
        if (input.getMaximumPlayerSessionCount() == null) {
            throw new InvalidRequestException("MaximumPlayerSessionCount is required.");
        }
    }
}
