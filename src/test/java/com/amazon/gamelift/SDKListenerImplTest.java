/*
 * Calls SDKListenerImpl handlers directly with byte payloads and checks that every refusal is
 * acked with false. All collaborators but the ArnParser are null, and each case feeds a handler
 * only an input it refuses. Every matchmaking case starts from a complete request and clears or
 * corrupts one part, so each refusal pins down a single check, while the unparseable payload
 * covers the parse failure path of each handler tried.
 */
package com.amazon.gamelift;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.amazonaws.gamescale.arn.ArnParser;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;

import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * Each failing check of the matchmaking requests, and bytes that do not parse, answer false.
 */
class SDKListenerImplTest {
    /**
     * Bytes that the protobuf parse of each request type is expected to reject.
     */
    private static final byte[] UNPARSEABLE = {10, 5};
    /**
     * A game session ARN with empty region and account fields, the same one the server tests send
     * successfully.
     */
    private static final String GAME_SESSION = "arn:aws:gamelift:local::gamesession/fleet/gsess-1";
    /**
     * A complete matchmaking configuration ARN; the cases swap in a truncated ARN or a plain word
     * to trip the ARN check.
     */
    private static final String MATCHMAKER = "arn:aws:gamelift:us-west-2:123456789012:matchmakingconfiguration/mm";

    /**
     * Only the ArnParser is a real collaborator.
     */
    private final SDKListenerImpl listener = new SDKListenerImpl(null, null, null, null, null, null, null, new ArnParser());

    private void assertRefused(BiConsumer<byte[], AckRequest> handler, byte[] data) {
        AckRequest ackRequest = mock(AckRequest.class);
        handler.accept(data, ackRequest);
        // Passes only if the handler acked with exactly false; an ack of true, or no ack, fails
        // verify.
        verify(ackRequest).sendAckData(false);
    }

    @Test
    void backfillIsRefusedWithoutItsParts() {
        BiConsumer<byte[], AckRequest> backfill = (data, ack) -> listener.onBackfillMatchmakingRequest(mock(SocketIOClient.class), data, ack);
        Sdk.BackfillMatchmakingRequest complete = Sdk.BackfillMatchmakingRequest.newBuilder().setGameSessionArn(GAME_SESSION)
                .setMatchmakingConfigurationArn(MATCHMAKER).addPlayers(Sdk.Player.newBuilder().setPlayerId("player")).build();

        assertRefused(backfill, UNPARSEABLE);
        assertRefused(backfill, complete.toBuilder().clearGameSessionArn().build().toByteArray());
        assertRefused(backfill, complete.toBuilder().clearMatchmakingConfigurationArn().build().toByteArray());
        // Keeps the field set but cuts the ARN off after the region, so only the ARN check can
        // refuse it.
        assertRefused(backfill, complete.toBuilder().setMatchmakingConfigurationArn("arn:aws:gamelift:us-west-2").build().toByteArray());
        // Refused for having no players, with both ARNs valid.
        assertRefused(backfill, complete.toBuilder().clearPlayers().build().toByteArray());
    }

    @Test
    void stopMatchmakingIsRefusedWithoutItsParts() {
        BiConsumer<byte[], AckRequest> stop = (data, ack) -> listener.onStopMatchmakingRequest(mock(SocketIOClient.class), data, ack);
        Sdk.StopMatchmakingRequest complete = Sdk.StopMatchmakingRequest.newBuilder().setTicketId("ticket")
                .setGameSessionArn(GAME_SESSION).setMatchmakingConfigurationArn(MATCHMAKER).build();

        assertRefused(stop, UNPARSEABLE);
        assertRefused(stop, complete.toBuilder().clearGameSessionArn().build().toByteArray());
        assertRefused(stop, complete.toBuilder().clearMatchmakingConfigurationArn().build().toByteArray());
        // A value that is not an ARN at all.
        assertRefused(stop, complete.toBuilder().setMatchmakingConfigurationArn("ticket").build().toByteArray());
    }

    @Test
    void unparseableBytesAreRefused() {
        // Only the parse failure path is exercised for these two handlers.
        assertRefused((data, ack) -> listener.onProcessReady(mock(SocketIOClient.class), data, ack), UNPARSEABLE);
        assertRefused((data, ack) -> listener.onAcceptPlayerSession(mock(SocketIOClient.class), data, ack), UNPARSEABLE);
    }
}
