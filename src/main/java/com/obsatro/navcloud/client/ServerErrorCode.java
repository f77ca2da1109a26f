/*
 * Maps the numeric error codes the server reports to named constants, with ERRORS giving lookup by
 * number.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableMap;

public enum ServerErrorCode {

    InvalidPrivacyConsent(7100),
    SessionExpired(7002),
    InvalidToken(7003),
    WrongQueryParam(8204),
    WaypointsLimitExceeded(8205),
    TrackNotFound(8501),
    TrackAlreadyDeleted(8503);
    
    /**
     * Built during class initialization from values(); the builder rejects duplicate keys, so two
     * constants sharing a code would make class initialization fail.
     */
    public static final ImmutableMap<Integer, ServerErrorCode> ERRORS = buildErrorMap();

    private final int serverCode;
    
    private static final ImmutableMap<Integer, ServerErrorCode> buildErrorMap() {
        ImmutableMap.Builder<Integer, ServerErrorCode> builder = ImmutableMap.builder();
        for (ServerErrorCode error:values()) {
            builder.put(error.getServerCode(), error);
        }
        return builder.build();
    }
    
    private ServerErrorCode(int serverCode) {
        this.serverCode = serverCode;
    }
    
    public int getServerCode() {
        return serverCode;
    }

}
