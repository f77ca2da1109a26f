package com.obsatro.navcloud.common.iam;

import javax.annotation.Nullable;

/**
 * The identity provider's token answer ({@code access_token}, {@code refresh_token}).
 */
public class IamToken {

    private String accessToken;

    @Nullable
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }
}
