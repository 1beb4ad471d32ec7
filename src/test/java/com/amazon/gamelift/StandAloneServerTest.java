/*
 * Starts the real server in-process once, on a free HTTP port, and drives both of its sides:
 * client API calls as JSON POSTs selected by the x-amz-target header, and game server traffic
 * through GameServerClient sockets. Server state lives across tests, so each test uses its own
 * process id, game port and fleet id, and tests that count on free capacity rely on every other
 * test having ended its processes. Responses become a Response of status code and JSON body, whose
 * text helper finds a field at any depth.
 */
package com.amazon.gamelift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test a job, through the server as its jar starts it: the socket side played by
 * GameServerClient, the client side by HTTP. The socket port is fixed, so one server serves every
 * test, and each test ends the processes it starts.
 */
class StandAloneServerTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String MATCHMAKER = "arn:aws:gamelift:us-west-2:123456789012:matchmakingconfiguration/mm";
    /**
     * Chosen once in startServer and read by call, so every request reaches the one shared server.
     */
    private static int httpPort;
    /**
     * What the server wrote to standard error while starting, kept for the start-up test to
     * search.
     */
    private static String startLog;

    /**
     * text uses findValue, which searches the whole tree, so it finds GameSessionId nested under
     * GameSession as well as __type at the top; a missing field makes asText throw
     * NullPointerException.
     */
    record Response(int status, JsonNode body) {
        String text(String field) {
            return body.findValue(field).asText();
        }
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Only the HTTP port is passed in; the SDK socket port stays the one the start log
        // reports.
        httpPort = freePort();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured while doMain runs because the start messages are written
        // there; the finally restores it even if start-up throws, and the copy is echoed so the
        // messages still show.
        System.setErr(new PrintStream(log, true));
        try {
            new StandAloneServer().doMain(new String[]{"-p", String.valueOf(httpPort)});
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
        err.print(startLog);
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system pick an unused port; the socket is closed on return so
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Response call(String target, String body) throws Exception {
        // Every API call is a POST to the root path; only the x-amz-target header selects the
        // operation, and the body is sent as the given JSON text.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/"))
                .header("x-amz-target", target)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Error replies are parsed as JSON too; the tests read their __type and Message fields.
        return new Response(response.statusCode(), JSON.readTree(response.body()));
    }

    /**
     * Sends only the two fields the create validator requires, leaving name, token and properties
     * out.
     */
    private static Response createGameSession(String fleetId, int maxPlayers) throws Exception {
        return call("GameLift.CreateGameSession",
                String.format("{\"FleetId\":\"%s\",\"MaximumPlayerSessionCount\":%d}", fleetId, maxPlayers));
    }

    /**
     * A game session created on the given process and activated by it.
     */
    private static String activeGameSession(GameServerClient gameServer, String fleetId, int maxPlayers) throws Exception {
        // Creating a session makes the server start it on a ready process; the id that process
        // receives is activated, and the id from the HTTP reply returned, these being the same
        // session.
        String gameSessionId = createGameSession(fleetId, maxPlayers).text("GameSessionId");
        assertTrue(gameServer.activate(gameServer.nextStartedGameSession().getGameSessionId()));
        return gameSessionId;
    }

    private static String status(String gameSessionId) throws Exception {
        // Reads the Status of one session looked up by id; the tests see ACTIVATING, ACTIVE and
        // TERMINATED.
        return call("GameLift.DescribeGameSessions", "{\"GameSessionId\":\"" + gameSessionId + "\"}").text("Status");
    }

    private static Response createPlayerSession(String gameSessionId, String playerId) throws Exception {
        return call("GameLift.CreatePlayerSession",
                "{\"GameSessionId\":\"" + gameSessionId + "\",\"PlayerId\":\"" + playerId + "\"}");
    }

    private static Response describePlayerSession(String playerSessionId) throws Exception {
        return call("GameLift.DescribePlayerSessions", "{\"PlayerSessionId\":\"" + playerSessionId + "\"}");
    }

    /**
     * Only the player session id is set; the tests send this to accept, or try to accept, a player
     * session.
     */
    private static Sdk.AcceptPlayerSession accept(String playerSessionId) {
        return Sdk.AcceptPlayerSession.newBuilder().setPlayerSessionId(playerSessionId).build();
    }

    @Test
    void startsBothServersAndABadOptionStartsNothing() throws Exception {
        // Both start messages come from the shared server started in startServer.
        assertTrue(startLog.contains("SDK server (communicates with your game server) has started on http://localhost:5757"));
        assertTrue(startLog.contains("Client server (listens for GameLift client APIs) has started on http://localhost:" + httpPort));

        // A second server on a fresh port, started with an unknown option; its usage text goes to
        // standard output, captured here.
        int unusedPort = freePort();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new StandAloneServer().doMain(new String[]{"-x", "-p", String.valueOf(unusedPort)});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\"-x\" is not a valid option"));
        assertTrue(printed.toString().contains("-p N : Port on which the http server will listen."));
        // Nothing listens on that port afterwards, so the bad option stopped start-up before the
        // HTTP server bound.
        assertThrows(ConnectException.class, () -> HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + unusedPort + "/")).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void aRegisteredProcessHostsAGameSession() throws Exception {
        // This is the only ready process while the test runs, so the created session lands on it
        // and reports its game port 7001.
        try (GameServerClient gameServer = GameServerClient.ready("register-1", 7001)) {
            Response created = createGameSession("fleet-register", 4);

            assertEquals(200, created.status());
            assertEquals(7001, created.body().findValue("Port").asInt());
        }
    }

    @Test
    void anUnhealthyProcessIsNotGivenAGameSession() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("health-1", 7002)) {
            // Each health report is acked true; while the only ready process reports unhealthy,
            // creation fails with FleetCapacityExceededException, and after it reports healthy
            // again creation returns 200.
            assertEquals(List.of(true), gameServer.send("ReportHealth", Sdk.ReportHealth.newBuilder().setHealthStatus(false).build()));
            // Only the __type of the error body is checked here, not the status code.
            assertEquals("FleetCapacityExceededException", createGameSession("fleet-health", 4).text("__type"));

            assertEquals(List.of(true), gameServer.send("ReportHealth", Sdk.ReportHealth.newBuilder().setHealthStatus(true).build()));
            assertEquals(200, createGameSession("fleet-health", 4).status());
        }
    }

    @Test
    void createGameSessionStartsItOnAReadyProcess() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("create-1", 7003)) {
            // A full create request; the IdempotencyToken becomes the game session id, as the next
            // assertion shows.
            Response created = call("GameLift.CreateGameSession", "{\"FleetId\":\"fleet-create\",\"MaximumPlayerSessionCount\":5,"
                    + "\"IdempotencyToken\":\"create-token\",\"Name\":\"match\","
                    + "\"GameProperties\":[{\"Key\":\"mode\",\"Value\":\"ctf\"},{\"Key\":\"map\",\"Value\":\"dust\"}]}");

            JsonNode gameSession = created.body().get("GameSession");
            assertEquals("create-token", gameSession.get("GameSessionId").asText());
            // The session stays ACTIVATING until the game server sends GameSessionActivate, which
            // this test never does.
            assertEquals("ACTIVATING", gameSession.get("Status").asText());
            assertEquals("127.0.0.1", gameSession.get("IpAddress").asText());
            assertEquals(7003, gameSession.get("Port").asInt());
            assertEquals("localhost", gameSession.get("DnsName").asText());
            assertEquals("dust", gameSession.get("GameProperties").get(1).get("Value").asText());

            Sdk.GameSession started = gameServer.nextStartedGameSession();
            // The process receives the same session, with address, port and DNS name set, since
            // this client announced SDK 4.0.2; properties keep their request order.
            assertEquals(Sdk.GameSession.newBuilder().setGameSessionId("create-token").setFleetId("fleet-create").setName("match")
                    .setMaxPlayers(5).setIpAddress("127.0.0.1").setPort(7003).setDnsName("localhost")
                    .addGameProperties(Sdk.GameProperty.newBuilder().setKey("mode").setValue("ctf"))
                    .addGameProperties(Sdk.GameProperty.newBuilder().setKey("map").setValue("dust")).build(), started);

            // Repeating the token returns the existing session unchanged instead of starting
            // another, even though name and properties are left out this time.
            Response again = call("GameLift.CreateGameSession",
                    "{\"FleetId\":\"fleet-create\",\"MaximumPlayerSessionCount\":5,\"IdempotencyToken\":\"create-token\"}");
            assertEquals(gameSession, again.body().get("GameSession"));

            // Without a token a new session is needed, and with the one process already hosting a
            // session there is none to start it on.
            Response noProcess = createGameSession("fleet-create", 5);
            assertEquals("No available process.", noProcess.text("Message"));

            // A missing MaximumPlayerSessionCount is answered with status 400 and
            // InvalidRequestException, matching the create validator's check.
            Response missing = call("GameLift.CreateGameSession", "{\"FleetId\":\"fleet-create\"}");
            assertEquals(400, missing.status());
            assertEquals("InvalidRequestException", missing.text("__type"));
        }
    }

    @Test
    void theGameServerActivatesItsGameSession() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("activate-1", 7004)) {
            String gameSessionId = createGameSession("fleet-activate", 2).text("GameSessionId");

            // Activation succeeds once; a second activation of the same session and an unknown id
            // are both answered false.
            assertTrue(gameServer.activate(gameSessionId));
            assertEquals("ACTIVE", status(gameSessionId));
            assertFalse(gameServer.activate(gameSessionId));
            assertFalse(gameServer.activate("unknown-game-session"));
        }
    }

    @Test
    void describeGameSessionsByIdOrByFleetAndStatus() throws Exception {
        try (GameServerClient first = GameServerClient.ready("describe-1", 7005);
             GameServerClient second = GameServerClient.ready("describe-2", 7006)) {
            String active = activeGameSession(first, "fleet-describe", 2);
            // The first process already hosts the active session, so this one starts on the second
            // process and is never activated.
            String activating = createGameSession("fleet-describe", 2).text("GameSessionId");

            assertEquals(activating, call("GameLift.DescribeGameSessions", "{\"GameSessionId\":\"" + activating + "\"}")
                    .body().get("GameSessions").get(0).get("GameSessionId").asText());
            // A lookup by fleet returns both sessions whatever their status; adding StatusFilter
            // narrows it to the activated one.
            assertEquals(2, call("GameLift.DescribeGameSessions", "{\"FleetId\":\"fleet-describe\"}").body().get("GameSessions").size());
            JsonNode filtered = call("GameLift.DescribeGameSessions", "{\"FleetId\":\"fleet-describe\",\"StatusFilter\":\"ACTIVE\"}")
                    .body().get("GameSessions");
            assertEquals(1, filtered.size());
            assertEquals(active, filtered.get(0).get("GameSessionId").asText());

            // An unknown id gives status 400 with NotFoundException and a message that embeds the
            // requested id.
            Response unknown = call("GameLift.DescribeGameSessions", "{\"GameSessionId\":\"unknown-game-session\"}");
            assertEquals(400, unknown.status());
            assertEquals("NotFoundException", unknown.text("__type"));
            assertEquals("GameSession: unknown-game-session, not found!", unknown.text("Message"));
        }
    }

    @Test
    void createPlayerSessionReservesASlot() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("player-1", 7007)) {
            // A session with a single player slot, left ACTIVATING for the first attempt.
            String gameSessionId = createGameSession("fleet-player", 1).text("GameSessionId");

            // Player sessions can only be reserved on an ACTIVE game session.
            Response notActive = createPlayerSession(gameSessionId, "player-a");
            assertEquals(400, notActive.status());
            assertEquals("InvalidGameSessionStatusException", notActive.text("__type"));

            assertTrue(gameServer.activate(gameSessionId));
            JsonNode playerSession = createPlayerSession(gameSessionId, "player-a").body().get("PlayerSession");
            assertEquals("RESERVED", playerSession.get("Status").asText());
            // Player session ids carry the psess- prefix; address, port and DNS name match those
            // of the game session and its process.
            assertTrue(playerSession.get("PlayerSessionId").asText().startsWith("psess-"));
            assertEquals("127.0.0.1", playerSession.get("IpAddress").asText());
            assertEquals(7007, playerSession.get("Port").asInt());
            assertEquals("localhost", playerSession.get("DnsName").asText());
            // CreationTime is read as a JSON number; only that it is positive is checked.
            assertTrue(playerSession.get("CreationTime").asDouble() > 0);

            // The single slot is held by the reserved player-a, so a second player is refused as
            // full.
            Response full = createPlayerSession(gameSessionId, "player-b");
            assertEquals(400, full.status());
            assertEquals("GameSessionFullException", full.text("__type"));
        }
    }

    @Test
    void createPlayerSessionsReservesOneForEachPlayerInOrder() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("players-1", 7008)) {
            String gameSessionId = activeGameSession(gameServer, "fleet-players", 3);

            // PlayerDataMap gives data only to p2; the reply lists sessions in PlayerIds order,
            // and p1's entry has no PlayerData field at all.
            JsonNode playerSessions = call("GameLift.CreatePlayerSessions", "{\"GameSessionId\":\"" + gameSessionId
                    + "\",\"PlayerIds\":[\"p1\",\"p2\"],\"PlayerDataMap\":{\"p2\":\"level 9\"}}").body().get("PlayerSessions");

            assertEquals(2, playerSessions.size());
            assertEquals("p1", playerSessions.get(0).get("PlayerId").asText());
            assertFalse(playerSessions.get(0).has("PlayerData"));
            assertEquals("p2", playerSessions.get(1).get("PlayerId").asText());
            assertEquals("level 9", playerSessions.get(1).get("PlayerData").asText());
            assertEquals("RESERVED", playerSessions.get(1).get("Status").asText());
        }
    }

    @Test
    void describePlayerSessionsBySessionPlayerOrGameSession() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("describe-players-1", 7009)) {
            String gameSessionId = activeGameSession(gameServer, "fleet-describe-players", 3);
            String first = createPlayerSession(gameSessionId, "describe-player-a").text("PlayerSessionId");
            String second = createPlayerSession(gameSessionId, "describe-player-b").text("PlayerSessionId");
            // Accepting the second session leaves only the first RESERVED for the status filter
            // below.
            assertEquals(List.of(true), gameServer.send("AcceptPlayerSession", accept(second)));

            assertEquals("describe-player-a", describePlayerSession(first).text("PlayerId"));
            // Player ids are unique to this test, so the lookup by player id finds just the second
            // session.
            assertEquals(second, call("GameLift.DescribePlayerSessions", "{\"PlayerId\":\"describe-player-b\"}").text("PlayerSessionId"));
            JsonNode reserved = call("GameLift.DescribePlayerSessions", "{\"GameSessionId\":\"" + gameSessionId
                    + "\",\"PlayerSessionStatusFilter\":\"RESERVED\"}").body().get("PlayerSessions");
            assertEquals(1, reserved.size());
            assertEquals(first, reserved.get(0).get("PlayerSessionId").asText());
        }
    }

    @Test
    void theGameServerAcceptsAndRemovesPlayers() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("accept-1", 7010)) {
            String gameSessionId = activeGameSession(gameServer, "fleet-accept", 2);
            String playerSessionId = createPlayerSession(gameSessionId, "accept-player").text("PlayerSessionId");
            Sdk.RemovePlayerSession remove = Sdk.RemovePlayerSession.newBuilder().setPlayerSessionId(playerSessionId).build();

            // Removal is refused while the player session is only RESERVED; it has to be accepted
            // first.
            assertEquals(List.of(false), gameServer.send("RemovePlayerSession", remove));
            assertEquals(List.of(true), gameServer.send("AcceptPlayerSession", accept(playerSessionId)));
            assertEquals("ACTIVE", describePlayerSession(playerSessionId).text("Status"));

            // Removing an accepted session marks it COMPLETED and sets a positive TerminationTime.
            assertEquals(List.of(true), gameServer.send("RemovePlayerSession", remove));
            Response removed = describePlayerSession(playerSessionId);
            assertEquals("COMPLETED", removed.text("Status"));
            assertTrue(removed.body().findValue("TerminationTime").asDouble() > 0);

            // A completed session cannot be accepted again, and an unknown id is refused the same
            // way.
            assertEquals(List.of(false), gameServer.send("AcceptPlayerSession", accept(playerSessionId)));
            assertEquals(List.of(false), gameServer.send("AcceptPlayerSession", accept("psess-unknown")));
        }
    }

    @Test
    void theGameServerDescribesPlayerSessions() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("sdk-describe-1", 7011)) {
            String gameSessionId = activeGameSession(gameServer, "fleet-sdk-describe", 2);
            String playerSessionId = createPlayerSession(gameSessionId, "sdk-describe-player").text("PlayerSessionId");

            // This request acks two values: the success flag and a JSON
            // DescribePlayerSessionsResponse, parsed below.
            List<Object> ack = gameServer.send("DescribePlayerSessionsRequest",
                    Sdk.DescribePlayerSessionsRequest.newBuilder().setGameSessionId(gameSessionId).build());

            assertEquals(true, ack.get(0));
            Sdk.DescribePlayerSessionsResponse.Builder response = Sdk.DescribePlayerSessionsResponse.newBuilder();
            JsonFormat.parser().merge((String) ack.get(1), response);
            Sdk.PlayerSession playerSession = response.getPlayerSessions(0);
            assertEquals(playerSessionId, playerSession.getPlayerSessionId());
            assertEquals("RESERVED", playerSession.getStatus());
            assertEquals(7011, playerSession.getPort());
            // CreationTime in the SDK message must exceed 1,000,000,000,000, a size a current time
            // reaches when counted in milliseconds but not in seconds.
            assertTrue(playerSession.getCreationTime() > 1_000_000_000_000L);
        }
    }

    @Test
    void theGameServerChangesItsPlayerPolicy() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("policy-1", 7012)) {
            // Only the ack is checked; the policy's effect on later player sessions is not tested.
            assertEquals(List.of(true), gameServer.send("UpdatePlayerSessionCreationPolicy",
                    Sdk.UpdatePlayerSessionCreationPolicy.newBuilder().setNewPlayerSessionCreationPolicy("DENY_ALL").build()));
        }
    }

    @Test
    void theGameServerEndsItsGameSession() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("terminate-1", 7013)) {
            String gameSessionId = activeGameSession(gameServer, "fleet-terminate", 3);
            String active = createPlayerSession(gameSessionId, "terminate-a").text("PlayerSessionId");
            String reserved = createPlayerSession(gameSessionId, "terminate-b").text("PlayerSessionId");
            // Only the first player session is accepted; the second stays reserved.
            gameServer.send("AcceptPlayerSession", accept(active));

            assertEquals(List.of(true), gameServer.send("GameSessionTerminate",
                    Sdk.GameSessionTerminate.newBuilder().setGameSessionId(gameSessionId).build()));

            // Termination ends the game session and completes only the accepted player session,
            // leaving the reserved one RESERVED, and the process is free again, so a new session
            // on it returns 200.
            assertEquals("TERMINATED", status(gameSessionId));
            assertEquals("COMPLETED", describePlayerSession(active).text("Status"));
            assertEquals("RESERVED", describePlayerSession(reserved).text("Status"));
            assertEquals(200, createGameSession("fleet-terminate", 3).status());
        }
    }

    @Test
    void anEndingOrDroppedProcessEndsItsGameSessionAndIsForgotten() throws Exception {
        // No try-with-resources here: the test ends this process itself and checks state between
        // end and close.
        GameServerClient ending = GameServerClient.ready("ending-1", 7014);
        String gameSessionId = activeGameSession(ending, "fleet-ending", 2);
        String playerSessionId = createPlayerSession(gameSessionId, "ending-player").text("PlayerSessionId");
        ending.send("AcceptPlayerSession", accept(playerSessionId));

        // ProcessEnding terminates the hosted session, completes its accepted player session and
        // makes the process unavailable, so the next create finds no capacity.
        ending.end();
        assertEquals("TERMINATED", status(gameSessionId));
        assertEquals("COMPLETED", describePlayerSession(playerSessionId).text("Status"));
        assertEquals("FleetCapacityExceededException", createGameSession("fleet-ending", 2).text("__type"));
        // Sends nothing more, since end already set the ended flag.
        ending.close();

        GameServerClient dropping = GameServerClient.ready("dropping-1", 7015);
        String dropped = activeGameSession(dropping, "fleet-ending", 2);
        // Disconnects without ProcessEnding; termination happens later, so the status is polled at
        // most 50 times, 100 milliseconds apart, about five seconds in all.
        dropping.drop();
        for (int i = 0; i < 50 && !"TERMINATED".equals(status(dropped)); i++) {
            Thread.sleep(100);
        }
        assertEquals("TERMINATED", status(dropped));
        // The dropped process also leaves no capacity behind.
        assertEquals("FleetCapacityExceededException", createGameSession("fleet-ending", 2).text("__type"));
    }

    @Test
    void matchmakingBackfillAnswersATicket() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("backfill-1", 7016)) {
            Sdk.BackfillMatchmakingRequest.Builder backfill = Sdk.BackfillMatchmakingRequest.newBuilder()
                    .setGameSessionArn("arn:aws:gamelift:local::gamesession/fleet/gsess-1").setMatchmakingConfigurationArn(MATCHMAKER)
                    .addPlayers(Sdk.Player.newBuilder().setPlayerId("backfill-player"));

            // Without a ticket id the server generates a non-empty one and returns it as the ack's
            // second value, while a given ticket id is echoed back.
            List<Object> generated = gameServer.send("BackfillMatchmakingRequest", backfill.build());
            assertEquals(true, generated.get(0));
            assertFalse(((String) generated.get(1)).isEmpty());
            assertEquals(List.of(true, "ticket-7"), gameServer.send("BackfillMatchmakingRequest", backfill.setTicketId("ticket-7").build()));
            // An ARN of another service in place of the matchmaking configuration is refused with
            // a single false.
            assertEquals(List.of(false), gameServer.send("BackfillMatchmakingRequest",
                    backfill.setMatchmakingConfigurationArn("arn:aws:s3:::bucket/key").build()));
        }
    }

    @Test
    void stopMatchmakingChecksTicketAndArns() throws Exception {
        try (GameServerClient gameServer = GameServerClient.ready("stop-1", 7017)) {
            Sdk.StopMatchmakingRequest.Builder stop = Sdk.StopMatchmakingRequest.newBuilder().setTicketId("ticket-7")
                    .setGameSessionArn("arn:aws:gamelift:local::gamesession/fleet/gsess-1").setMatchmakingConfigurationArn(MATCHMAKER);

            assertEquals(List.of(true), gameServer.send("StopMatchmakingRequest", stop.build()));
            // The same request with its ticket id cleared is refused.
            assertEquals(List.of(false), gameServer.send("StopMatchmakingRequest", stop.clearTicketId().build()));
        }
    }

    @Test
    void unservedTargetsAnswerWithErrors() throws Exception {
        // A known target the server does not serve answers 500 with NotImplementedException; an
        // unknown target answers 400 with ApiNotSupportedException.
        Response search = call("GameLift.SearchGameSessions", "{}");
        assertEquals(500, search.status());
        assertEquals("NotImplementedException", search.text("__type"));

        Response unknown = call("GameLift.DeleteFleet", "{}");
        assertEquals(400, unknown.status());
        assertEquals("ApiNotSupportedException", unknown.text("__type"));
    }
}
