/*
 * Lists the handlers for events a connected game server sends: connection changes, plus one
 * callback per SDK request. Each request callback receives the raw payload bytes and an AckRequest
 * for replying.
 */
package com.amazon.gamelift;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;

public interface SDKListener {

    /**
     * The connection lifecycle callbacks carry only the client, with no payload and no
     * acknowledgement.
     */
    void onConnect(SocketIOClient client);

    void onDisconnect(SocketIOClient client);

    void onProcessReady(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onProcessEnding(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onGameSessionActivate(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onGameSessionTerminate(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onUpdatePlayerSessionCreationPolicy(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onAcceptPlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onRemovePlayerSession(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onReportHealth(SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onDescribePlayerSessionsRequest( SocketIOClient client, byte[] data, AckRequest ackRequest);

    void onBackfillMatchmakingRequest( SocketIOClient client, byte [] data, AckRequest ackRequest);

    void onStopMatchmakingRequest( SocketIOClient client, byte [] data, AckRequest ackRequest);
}
