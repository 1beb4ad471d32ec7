/*
 * Accepts a game session lookup that names a game session id, a fleet id or both, and throws
 * InvalidRequestException only when neither is set.
 */
package com.amazon.gamelift.validators;

import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

public class DescribeGameSessionsBusinessValidator implements BusinessValidator<DescribeGameSessionsInput> {
    @Override
    public void validate(DescribeGameSessionsInput input) {
        if (input.getGameSessionId() == null && input.getFleetId() == null) {
            throw new InvalidRequestException("GameSessionId or FleetId is required.");
        }
    }
}
