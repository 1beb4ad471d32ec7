/*
 * Decides which server features a connected Socket.IO client supports, using the sdkVersion URL
 * parameter from its handshake. Each feature check resolves the version again, logging each time,
 * and returns true unless the version is in that feature's exclusion set. A missing or blank
 * parameter falls back to "2.x.x", which every set lists, so such a client gets false from every
 * check.
 */
package com.amazon.gamelift.util;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersionResolver {
    private static final Logger log = LoggerFactory.getLogger(SDKVersionResolver.class);

    private static final String UNKNOWN_SDK_VERSION = "2.x.x";

    /**
     * Matching is exact string equality, so a version that no set lists, such as "3.1.9", counts
     * as supporting every feature. Each later set holds all the versions of the earlier sets, plus
     * more in most cases.
     */
    private final Set<String> sdkVersionsWithoutIpPortSupport = ImmutableSet.of(
            "2.x.x", "3.1.5"
    );

    private final Set<String> sdkVersionsWithoutDataSupport = ImmutableSet.of(
            "2.x.x", "3.1.5", "3.1.6"
    );

    private final Set<String> sdkVersionsWithoutTerminationDeadlineSupport = ImmutableSet.of(
            "2.x.x", "3.1.5", "3.1.6", "3.1.7"
    );

    private final Set<String> sdkVersionsWithoutTLSConnectionSupport = ImmutableSet.of(
            "2.x.x", "3.1.5", "3.1.6", "3.1.7"
    );

    private final Set<String> sdkVersionsWithoutFlexMatchBackfillSupport = ImmutableSet.of(
            "2.x.x", "3.1.5", "3.1.6", "3.1.7", "3.1.8"
    );


    public String resolveSdkVersion(SocketIOClient client) {
        final String sdkVersion = client.getHandshakeData().getSingleUrlParam("sdkVersion");
        // The value is returned as given, without trimming, so "3.1.5 " with a trailing space
        // passes here but matches no set.
        if (StringUtils.isNotBlank(sdkVersion)) {
            log.info("Resolved {} for client {}", sdkVersion, client.getRemoteAddress());
            return sdkVersion;
        }

        log.info("Did not find SDK version for in client {}. Defaulting to {}.",
                client.getRemoteAddress(), UNKNOWN_SDK_VERSION);

        return UNKNOWN_SDK_VERSION;
    }

    public Boolean isIpPortSupported(SocketIOClient client) {
        return !sdkVersionsWithoutIpPortSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isDataSupported(SocketIOClient client) {
        return !sdkVersionsWithoutDataSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isTerminationDeadlineSupported(SocketIOClient client) {
        return !sdkVersionsWithoutTerminationDeadlineSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isTLSConnectionSupported(SocketIOClient client) {
        return !sdkVersionsWithoutTLSConnectionSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isFlexMatchBackfillSupported(SocketIOClient client) {
        return !sdkVersionsWithoutFlexMatchBackfillSupport.contains(resolveSdkVersion(client));
    }
}
