/*
 * Starts the Socket.IO server that game servers connect to. startSocketServer registers the
 * injected listener's handlers before calling start, so handlers are in place before any client
 * can connect, then logs the configured port.
 */
package com.amazon.gamelift;

import com.corundumstudio.socketio.SocketIOServer;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"server", "listener"})))
public class SDKConnection {

    private final SocketIOServer server;
    @Getter
    private final SDKListener listener;

    public void startSocketServer() {
        log.debug("SDKConnection: Starting socket server.");
        server.addListeners(listener);
        server.start();
        log.info("GameLift SDK server (communicates with your game server) has started on http://localhost:{}", server.getConfiguration().getPort());
    }
}
