/*
 * Checks how SDKInvokerImpl shapes what it sends according to the SDK version in a mocked client's
 * handshake. Each case builds a mock SocketIOClient whose handshake query carries sdkVersion and
 * whose acked sendEvent reports success at once, calls one invoker method, captures the JSON
 * string handed to sendEvent, and parses it back into the protobuf type to compare. Older versions
 * are expected to lose the fields, or the whole event, they cannot read.
 */
package com.amazon.gamelift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazon.gamelift.util.SDKVersionResolver;
import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * What reaches a game server, by the SDK version it announced.
 */
class SDKInvokerImplTest {
    /**
     * One property in the capitalised JSON form; the tests expect it to arrive as a protobuf
     * GameProperty with key mode and value ctf.
     */
    private static final String PROPERTIES = "[{\"Key\":\"mode\",\"Value\":\"ctf\"}]";

    private static SocketIOClient client(String sdkVersion) {
        SocketIOClient client = mock(SocketIOClient.class);
        // The version travels as the sdkVersion query parameter of the handshake, the same
        // parameter GameServerClient puts in its connection query.
        when(client.getHandshakeData()).thenReturn(new HandshakeData(new DefaultHttpHeaders(),
                Map.of("sdkVersion", List.of(sdkVersion)), null, "/", false));
        // Answers every acked sendEvent by calling the callback at argument index 1 with true, so
        // the invoker sees a successful start without a game server.
        Mockito.doAnswer(invocation -> {
            ((AckCallback<Boolean>) invocation.getArgument(1)).onSuccess(true);
            return null;
        }).when(client).sendEvent(any(), any(AckCallback.class), any());
        return client;
    }

    private static SDKInvokerImpl invoker(SocketIOClient client) {
        return new SDKInvokerImpl(client, new ObjectMapper(), new SDKVersionResolver());
    }

    /**
     * Returns the builder itself so callers choose build or a getter; the JsonFormat parser throws
     * on unknown fields, so a field the message type lacks also fails the test.
     */
    private static <T extends Message.Builder> T sent(String json, T builder) throws Exception {
        JsonFormat.parser().merge(json, builder);
        return builder;
    }

    private static Sdk.GameSession startedOn(String sdkVersion) throws Exception {
        SocketIOClient client = client(sdkVersion);
        // Every optional argument is filled, so which fields survive shows what each version
        // allows.
        invoker(client).startGameSessionRequest("gs", "fleet", "name", 4, PROPERTIES, "127.0.0.1", 7000, "data", "matchmaker", "localhost");
        ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
        // StartGameSession goes out on the acked overload of sendEvent, the one the mock answers.
        verify(client).sendEvent(eq(SDKInvokerImpl.START_GAME_SESSION), any(AckCallback.class), json.capture());
        return sent((String) json.getValue(), Sdk.ActivateGameSession.newBuilder()).getGameSession();
    }

    @Test
    void olderSdksAreStartedWithoutTheFieldsTheyCannotRead() throws Exception {
        Sdk.GameSession.Builder common = Sdk.GameSession.newBuilder().setGameSessionId("gs").setFleetId("fleet").setName("name")
                .setMaxPlayers(4).addGameProperties(Sdk.GameProperty.newBuilder().setKey("mode").setValue("ctf"));

        // The shared builder is mutated, so expectations add up: 3.1.5 gets only the common
        // fields, 3.1.6 adds address and port, 3.1.7 adds game session and matchmaker data; the
        // DNS name is expected at none of these.
        assertEquals(common.build(), startedOn("3.1.5"));
        assertEquals(common.setIpAddress("127.0.0.1").setPort(7000).build(), startedOn("3.1.6"));
        assertEquals(common.setGameSessionData("data").setMatchmakerData("matchmaker").build(), startedOn("3.1.7"));
    }

    @Test
    void updateGameSessionIsSentOnlyToSdksWithBackfill() throws Exception {
        SocketIOClient older = client("3.1.8");
        invoker(older).updateGameSessionRequest("gs", "fleet", "name", 4, PROPERTIES, "127.0.0.1", 7000, "data", "matchmaker",
                "localhost", "MATCHMAKING_DATA_UPDATED", "ticket");
        // For 3.1.8 the update is not sent at all.
        verify(older, never()).sendEvent(any(), any());

        SocketIOClient newer = client("4.0.2");
        invoker(newer).updateGameSessionRequest("gs", "fleet", "name", 4, PROPERTIES, "127.0.0.1", 7000, "data", "matchmaker",
                "localhost", "MATCHMAKING_DATA_UPDATED", "ticket");
        ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
        // For 4.0.2 it goes out unacked and carries the reason, the backfill ticket and the full
        // session, including DNS name and properties.
        verify(newer).sendEvent(eq(SDKInvokerImpl.UPDATE_GAME_SESSION), json.capture());
        Sdk.UpdateGameSession update = sent((String) json.getValue(), Sdk.UpdateGameSession.newBuilder()).build();
        assertEquals("ticket", update.getBackfillTicketId());
        assertEquals("MATCHMAKING_DATA_UPDATED", update.getUpdateReason());
        assertEquals("localhost", update.getGameSession().getDnsName());
        assertEquals("ctf", update.getGameSession().getGameProperties(0).getValue());
    }

    @Test
    void terminateProcessCarriesADeadlineOnlyWhereSupported() throws Exception {
        // A deadline with nonzero milliseconds, so a comparison with toEpochMilli shows the value
        // is sent at millisecond precision.
        Instant deadline = Instant.ofEpochMilli(1_800_000_000_123L);
        for (String sdkVersion : new String[]{"3.1.7", "3.1.8"}) {
            SocketIOClient client = client(sdkVersion);
            invoker(client).processTerminateRequest(deadline);
            ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
            verify(client).sendEvent(eq(SDKInvokerImpl.TERMINATE_PROCESS), json.capture());
            // 3.1.7 receives the message with terminationTime left at its default of 0; 3.1.8
            // receives the deadline's epoch milliseconds.
            assertEquals("3.1.7".equals(sdkVersion) ? 0L : deadline.toEpochMilli(),
                    sent((String) json.getValue(), Sdk.TerminateProcess.newBuilder()).getTerminationTime());
        }
    }
}
