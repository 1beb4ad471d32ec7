/*
 * Drives the local SDK socket endpoint as a game server process would, for the tests, speaking
 * socket.io over WebSocket. The constructor connects and registers a StartGameSession handler that
 * parses the JSON payload into ActivateGameSession, queues it and acks; nextStartedGameSession
 * takes those in arrival order. Every outgoing call goes through send, which emits protobuf bytes
 * under the prefixed event name and blocks for the ack. The ended flag, set by end or drop, tells
 * close whether ProcessEnding still has to be sent.
 */
package com.amazon.gamelift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays a game server process on the SDK socket: acks StartGameSession with true and keeps what it
 * was sent.
 */
class GameServerClient implements AutoCloseable {
    /**
     * Prepended in send, so a short name such as ProcessReady becomes the fully qualified name of
     * the protobuf message, matching the package of the Sdk classes.
     */
    private static final String EVENT_PREFIX = "com.amazon.whitewater.auxproxy.pbuffer.";

    private final Socket socket;
    /**
     * Filled on the socket callback thread and drained on the test thread; the blocking queue lets
     * nextStartedGameSession wait for a start that has not arrived yet.
     */
    private final BlockingQueue<Sdk.ActivateGameSession> startedGameSessions = new LinkedBlockingQueue<>();
    /**
     * Set once ProcessEnding was acked or the socket was dropped, so close never sends
     * ProcessEnding a second time.
     */
    private boolean ended;

    GameServerClient(String pid, String sdkVersion) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each client its own connection, and with reconnection off a dropped
        // socket stays dropped, which drop relies on; the query carries the process id and SDK
        // version.
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{WebSocket.NAME};
        options.query = "pID=" + pid + "&sdkVersion=" + sdkVersion + "&sdkLanguage=Java";
        socket = IO.socket("http://localhost:5757", options);
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        // The ack callback is the last argument; acking true confirms the session start to the
        // server.
        socket.on("StartGameSession", args -> {
            try {
                Sdk.ActivateGameSession.Builder builder = Sdk.ActivateGameSession.newBuilder();
                JsonFormat.parser().merge((String) args[0], builder);
                startedGameSessions.add(builder.build());
                ((Ack) args[args.length - 1]).call(true);
            } catch (Exception e) {
                // Rethrown unchecked, so the ack call is skipped for a payload that did not parse.
                throw new IllegalStateException(e);
            }
        });
        // Handlers are registered before connecting, so no event arriving right after the
        // connection is missed.
        socket.connect();
        // Fails the test if the connect event registered above does not fire within ten seconds.
        assertTrue(connected.await(10, TimeUnit.SECONDS), "connected");
    }

    /**
     * Connects and reports ProcessReady with the given game port.
     */
    static GameServerClient ready(String pid, int port) throws Exception {
        // Announces SDK 4.0.2, a version the invoker tests show receives UpdateGameSession and the
        // address and port fields.
        GameServerClient client = new GameServerClient(pid, "4.0.2");
        // Fails unless the ProcessReady ack is exactly one true value.
        assertEquals(List.of(true), client.send("ProcessReady", Sdk.ProcessReady.newBuilder().setPort(port).build()));
        return client;
    }

    /**
     * Sends the message's bytes under its full name and returns what the ack carries.
     */
    List<Object> send(String name, Message message) throws Exception {
        CompletableFuture<List<Object>> ack = new CompletableFuture<>();
        // The ack arguments become the returned list: first the success flag, and for some
        // requests a second value such as a JSON response or a ticket id.
        socket.emit(EVENT_PREFIX + name, new Object[]{message.toByteArray()}, (Ack) args -> ack.complete(Arrays.asList(args)));
        // Throws TimeoutException if the server does not ack within five seconds.
        return ack.get(5, TimeUnit.SECONDS);
    }

    Sdk.GameSession nextStartedGameSession() throws InterruptedException {
        Sdk.ActivateGameSession started = startedGameSessions.poll(5, TimeUnit.SECONDS);
        // Fails the test instead of returning null when no session start arrives within five
        // seconds.
        assertTrue(started != null, "StartGameSession received");
        return started.getGameSession();
    }

    boolean activate(String gameSessionId) throws Exception {
        // Returns only the ack's first value; the tests expect false for an unknown or already
        // active session.
        return (Boolean) send("GameSessionActivate", Sdk.GameSessionActivate.newBuilder().setGameSessionId(gameSessionId).build()).get(0);
    }

    void end() throws Exception {
        assertEquals(List.of(true), send("ProcessEnding", Sdk.ProcessEnding.getDefaultInstance()));
        ended = true;
    }

    /**
     * Closes without ProcessEnding, so the server only sees the socket disconnect.
     */
    void drop() {
        ended = true;
        socket.close();
    }

    @Override
    public void close() throws Exception {
        // Sends ProcessEnding only if neither end nor drop ran, so every test leaves no process
        // registered.
        if (!ended) {
            end();
        }
        socket.close();
    }
}
