/*
 * Turns a Socket.IO acknowledgement into a blocking result. The library passes the peer's Boolean
 * reply to onSuccess, which completes a future, and getAckResult waits on that future for a reply
 * up to a timeout the caller gives.
 */
package com.amazon.gamelift;

import com.corundumstudio.socketio.AckCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BooleanAckCallback
        extends AckCallback<Boolean> {

    private SettableFuture<Boolean> ackResult = SettableFuture.create();

    public BooleanAckCallback() {
        super(Boolean.class);
    }

    @Override
    public void onSuccess(Boolean result) {
        ackResult.set(result);
    }

    public Boolean getAckResult(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
            return ackResult.get(timeout, unit);
    }
}
