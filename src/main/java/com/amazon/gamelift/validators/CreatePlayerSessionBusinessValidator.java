/*
 * Rejects a player session create request with no game session id or no player id; the game
 * session id is checked first, so its message wins when both are missing.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class CreatePlayerSessionBusinessValidator implements BusinessValidator<PlayerSession> {
    @Override
    public void validate(PlayerSession input) {
        if (input.getGameSessionId() == null) {
            throw new InvalidRequestException("GameSessionId is required.");
        }
        if (input.getPlayerId() == null) {
            throw new InvalidRequestException("PlayerId is required.");
        }
    }
}
