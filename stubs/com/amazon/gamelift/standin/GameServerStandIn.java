// Stand-in for a game server process that links the server SDK: it speaks the SDK's socket side of
// this program so that every job can be driven by hand. It is not the SDK.
package com.amazon.gamelift.standin;

import com.amazon.whitewater.auxproxy.pbuffer.Sdk;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Arguments, all optional: [pid] [gamePort] [sdkVersion] [serverUrl]. Reads one command a line from
 * standard input; "help" lists them.
 */
public class GameServerStandIn {

    private static final String EVENT_PREFIX = "com.amazon.whitewater.auxproxy.pbuffer.";
    private static final String USAGE = "commands: accept <playerSessionId> | remove <playerSessionId>"
            + " | describe <gameSessionId> <playerId> <playerSessionId> <statusFilter> <limit> ('-' leaves one out)"
            + " | health true|false | policy ACCEPT_ALL|DENY_ALL"
            + " | backfill <matchmakingConfigurationArn> <playerId>... [ticket=<ticketId>]"
            + " | stop-matchmaking <ticketId> <matchmakingConfigurationArn> | terminate | end";

    private final Socket socket;
    private volatile String gameSessionId = "";

    private GameServerStandIn(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws Exception {
        final String pid = args.length > 0 ? args[0] : String.valueOf(ProcessHandle.current().pid());
        final int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 7777;
        final String sdkVersion = args.length > 2 ? args[2] : "4.0.2";
        final String url = args.length > 3 ? args[3] : "http://localhost:5757";

        IO.Options options = new IO.Options();
        options.query = "pID=" + pid + "&sdkVersion=" + sdkVersion + "&sdkLanguage=Java";
        options.reconnection = false;
        // Binary events sent over polling, or while it upgrades, can be lost under load.
        options.transports = new String[]{WebSocket.NAME};
        GameServerStandIn standIn = new GameServerStandIn(IO.socket(url, options));
        standIn.run(gamePort);
    }

    private void run(int gamePort) throws Exception {
        socket.on(Socket.EVENT_CONNECT, args -> {
            System.out.println("connected");
            // Sends ProcessReady with only the port as soon as the socket connects, whereas with
            // the server SDK the game server's own code calls ProcessReady when it is ready.
            send("ProcessReady", Sdk.ProcessReady.newBuilder().setPort(gamePort).build());
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> System.out.println("connect error: " + Arrays.toString(args)));
        socket.on(Socket.EVENT_DISCONNECT, args -> System.out.println("disconnected"));
        socket.on("StartGameSession", this::onStartGameSession);
        socket.connect();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (!command(words)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        socket.close();
        System.exit(0);
    }

    private void onStartGameSession(Object... args) {
        try {
            Sdk.ActivateGameSession.Builder activate = Sdk.ActivateGameSession.newBuilder();
            JsonFormat.parser().merge((String) args[0], activate);
            System.out.println("StartGameSession: " + JsonFormat.printer().print(activate));
            gameSessionId = activate.getGameSession().getGameSessionId();
            ((Ack) args[args.length - 1]).call(true);
        } catch (Exception e) {
            System.out.println("StartGameSession could not be read: " + e);
            ((Ack) args[args.length - 1]).call(false);
            return;
        }
        // A game server loads its session first, then activates it.
        new Thread(() -> {
            // Activates by itself after a fixed 200 ms, whereas with the server SDK the game's
            // onStartGameSession code decides when to call ActivateGameSession.
            sleep(200);
            send("GameSessionActivate", Sdk.GameSessionActivate.newBuilder().setGameSessionId(gameSessionId).build());
        }).start();
    }

    /**
     * Returns false when the stand-in should exit.
     */
    private boolean command(String[] w) {
        switch (w[0]) {
            case "accept":
                await(send("AcceptPlayerSession", Sdk.AcceptPlayerSession.newBuilder()
                        .setGameSessionId(gameSessionId).setPlayerSessionId(w[1]).build()));
                return true;
            case "remove":
                await(send("RemovePlayerSession", Sdk.RemovePlayerSession.newBuilder()
                        .setGameSessionId(gameSessionId).setPlayerSessionId(w[1]).build()));
                return true;
            case "describe":
                Sdk.DescribePlayerSessionsRequest.Builder describe = Sdk.DescribePlayerSessionsRequest.newBuilder()
                        .setGameSessionId(orEmpty(w[1])).setPlayerId(orEmpty(w[2]))
                        .setPlayerSessionId(orEmpty(w[3])).setPlayerSessionStatusFilter(orEmpty(w[4]));
                if (!"-".equals(w[5])) {
                    describe.setLimit(Integer.parseInt(w[5]));
                }
                await(send("DescribePlayerSessionsRequest", describe.build()));
                return true;
            // Sends one health report only on command, whereas the server SDK reports health by
            // itself at intervals through the game's health check callback.
            case "health":
                await(send("ReportHealth", Sdk.ReportHealth.newBuilder()
                        .setHealthStatus(Boolean.parseBoolean(w[1])).build()));
                return true;
            case "policy":
                await(send("UpdatePlayerSessionCreationPolicy", Sdk.UpdatePlayerSessionCreationPolicy.newBuilder()
                        .setGameSessionId(gameSessionId).setNewPlayerSessionCreationPolicy(w[1]).build()));
                return true;
            case "backfill":
                Sdk.BackfillMatchmakingRequest.Builder backfill = Sdk.BackfillMatchmakingRequest.newBuilder()
                        .setGameSessionArn(gameSessionId).setMatchmakingConfigurationArn(w[1]);
                for (String word : Arrays.copyOfRange(w, 2, w.length)) {
                    if (word.startsWith("ticket=")) {
                        backfill.setTicketId(word.substring("ticket=".length()));
                    } else {
                        backfill.addPlayers(Sdk.Player.newBuilder().setPlayerId(word));
                    }
                }
                await(send("BackfillMatchmakingRequest", backfill.build()));
                return true;
            case "stop-matchmaking":
                await(send("StopMatchmakingRequest", Sdk.StopMatchmakingRequest.newBuilder()
                        .setTicketId(w[1]).setGameSessionArn(gameSessionId).setMatchmakingConfigurationArn(w[2]).build()));
                return true;
            case "terminate":
                await(send("GameSessionTerminate", Sdk.GameSessionTerminate.newBuilder()
                        .setGameSessionId(gameSessionId).build()));
                return true;
            case "end":
                await(send("ProcessEnding", Sdk.ProcessEnding.getDefaultInstance()));
                return false;
            default:
                System.out.println(USAGE);
                return true;
        }
    }

    /**
     * Emits the message's bytes under its full name and prints what the ack carries.
     */
    private CountDownLatch send(String name, Message message) {
        CountDownLatch acked = new CountDownLatch(1);
        socket.emit(EVENT_PREFIX + name, new Object[]{message.toByteArray()}, (Ack) ackArgs -> {
            System.out.println(name + " ack: " + Arrays.toString(ackArgs));
            acked.countDown();
        });
        return acked;
    }

    private static void await(CountDownLatch acked) {
        try {
            if (!acked.await(5, TimeUnit.SECONDS)) {
                System.out.println("no ack");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String orEmpty(String word) {
        return "-".equals(word) ? "" : word;
    }
}
