/*
 * Starts the local server process: it reads the -p option, builds a Guice injector from two
 * modules, and starts a Socket.IO server on localhost for SDK connections, handled by
 * SDKListenerImpl. It then binds an HTTP server on the chosen port and routes every request path
 * to the injected GameLiftHttpHandler. Nothing is started if the arguments cannot be parsed, and a
 * failure to bind the HTTP port stops the socket server and rethrows the IOException.
 */
package com.amazon.gamelift;

import com.amazon.gamelift.guice.ArnParserModule;
import com.amazon.gamelift.guice.GameLiftHttpHandlerModule;
import com.amazon.gamelift.handlers.GameLiftHttpHandler;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import lombok.extern.slf4j.Slf4j;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

@Slf4j
public class StandAloneServer {

    private static final String LOCALHOST = "localhost";
    /**
     * The SDK socket port is fixed; only the HTTP port can be set from the command line.
     */
    private static final int PORT = 5757;
    private static final int HTTP_DEFAULT_PORT = 8080;

    /**
     * args4j writes the parsed value into this field, so it holds the default 8080 until
     * parseLaunchParameters has run.
     */
    @Option(name = "-p", usage = "Port on which the http server will listen.")
    private int httpServerPort = HTTP_DEFAULT_PORT;

    public static void main(String[] args) throws IOException {
        new StandAloneServer().doMain(args);
    }

    public void doMain(String[] args) throws IOException {
        if (parseLaunchParameters(args)) {
            Injector injector = Guice.createInjector(new GameLiftHttpHandlerModule(), new ArnParserModule());

            // The Socket.IO configuration comes from the injector so the modules can set it up;
            // host and port are overridden afterwards.
            com.corundumstudio.socketio.Configuration configuration = injector.getInstance(com.corundumstudio.socketio.Configuration.class);
            configuration.setHostname(LOCALHOST);
            configuration.setPort(PORT);

            SocketIOServer socketIOServer = new SocketIOServer(configuration);
            SDKConnection connection = new SDKConnection(socketIOServer, injector.getInstance(SDKListenerImpl.class));
            // The socket server is started before the HTTP server, so SDKs can register before
            // client calls arrive; it is stopped again if the HTTP port cannot be bound.
            connection.startSocketServer();

            HttpServer server;
            try {
                // A backlog of 0 lets the system choose its default backlog.
                server = HttpServer.create(new InetSocketAddress(httpServerPort), 0);
            } catch (IOException e) {
                socketIOServer.stop();
                throw e;
            }
            // The "/" context matches every request path, so one handler serves all client API
            // calls.
            server.createContext("/", injector.getInstance(GameLiftHttpHandler.class));
            server.setExecutor(null); // creates a default executor
            server.start();
            log.info("GameLift Client server (listens for GameLift client APIs) has started on http://localhost:{}", httpServerPort);
        }
    }

    /**
     * On a bad argument it prints the parser's message and the usage to standard output and
     * returns false, so doMain starts nothing and returns normally.
     */
    private boolean parseLaunchParameters(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            parser.printUsage(System.out);
            System.out.println();
            return false;
        }

        return true;
    }
}
