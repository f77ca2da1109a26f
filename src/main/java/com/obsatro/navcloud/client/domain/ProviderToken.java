/*
 * Immutable holder of an access token, which is required at construction, and an optional refresh
 * token. equals and hashCode compare both tokens. toString prints neither value, only whether a
 * refresh token is present.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The access token (and the optional refresh token) that the identity provider issued for a user.
 */
@ParametersAreNonnullByDefault
public class ProviderToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String identifier;

    @Nullable
    private final String refreshToken;

    public ProviderToken(String identifier, @Nullable String refreshToken) {
        // A missing access token fails here with a NullPointerException; the refresh token may be
        // null when none was issued.
        this.identifier = Preconditions.checkNotNull(identifier);
        this.refreshToken = refreshToken;
    }

    /**
     * @return the access token.
     */
    public String getIdentifier() {
        return identifier;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier, refreshToken);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // A token without a refresh token equals another only if that one has none either.
        return other instanceof ProviderToken && Objects.equal(identifier, ((ProviderToken) other).identifier)
                && Objects.equal(refreshToken, ((ProviderToken) other).refreshToken);
    }

    /**
     * For a token that has a refresh token this prints ProviderToken{refreshToken=true}.
     */
    @Override
    public String toString() {
        // Tokens are secrets: only their presence is shown.
        return MoreObjects.toStringHelper(this).add("refreshToken", refreshToken != null).toString();
    }
}
