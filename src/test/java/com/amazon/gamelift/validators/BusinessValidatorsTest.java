/*
 * Checks that each create and describe validator rejects a request lacking a required field with
 * an InvalidRequestException whose message names that field.
 */
package com.amazon.gamelift.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazonaws.services.gamelift.model.InvalidRequestException;

import java.util.List;

import org.junit.jupiter.api.Test;

class BusinessValidatorsTest {

    /**
     * Compares getErrorMessage, the bare message, so the text must match exactly.
     */
    private static <T> void assertMissing(String message, BusinessValidator<T> validator, T input) {
        assertEquals(message, assertThrows(InvalidRequestException.class, () -> validator.validate(input)).getErrorMessage());
    }

    @Test
    void eachRequestNamesTheFieldItLacks() {
        GameSession gameSession = new GameSession();
        // The player count is set so that FleetId is the only field missing.
        gameSession.setMaximumPlayerSessionCount(2);
        assertMissing("FleetId is required.", new CreateGameSessionBusinessValidator(), gameSession);

        PlayerSession playerSession = new PlayerSession();
        playerSession.setPlayerId("player");
        assertMissing("GameSessionId is required.", new CreatePlayerSessionBusinessValidator(), playerSession);
        // Setting the game session id and clearing the player id makes the same validator report
        // the other field, so each check is seen on its own.
        playerSession.setGameSessionId("gs");
        playerSession.setPlayerId(null);
        assertMissing("PlayerId is required.", new CreatePlayerSessionBusinessValidator(), playerSession);

        CreatePlayerSessionsInput playerSessions = new CreatePlayerSessionsInput();
        playerSessions.setPlayerIds(List.of("player"));
        assertMissing("GameSessionId is required.", new CreatePlayerSessionsBusinessValidator(), playerSessions);
        playerSessions.setGameSessionId("gs");
        playerSessions.setPlayerIds(null);
        assertMissing("PlayerIds is required.", new CreatePlayerSessionsBusinessValidator(), playerSessions);

        // An empty describe input is rejected with a message naming the fields of which one is
        // needed.
        assertMissing("GameSessionId or FleetId is required.", new DescribeGameSessionsBusinessValidator(), new DescribeGameSessionsInput());
        assertMissing("GameSessionId, PlayerId or PlayerSessionId is required.", new DescribePlayerSessionsBusinessValidator(),
                new DescribePlayerSessionsInput());
    }
}
