package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An OAuth Token.
 */
@ParametersAreNonnullByDefault
public class OAuth implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String providerIdentifier;
    private final String principalIdentifier;
    private final ProviderToken token;
    private final String userIdentifier;
    private final String username;

    /**
     * Create and initialize OAuth.
     *
     * @param providerIdentifier The provider identifier.
     * @param principalIdentifier The identifier of the principal.
     * @param token The {@link ProviderToken} object.
     * @param username The username, or null when the Authentication Provider does not provide a user friendly name.
     */
    public OAuth(String providerIdentifier, String principalIdentifier, ProviderToken token, @Nullable String username) {
        super();

        this.providerIdentifier = Preconditions.checkNotNull(providerIdentifier);
        this.principalIdentifier = Preconditions.checkNotNull(principalIdentifier);
        this.token = Preconditions.checkNotNull(token);
        // Derived once from the two ids. For example, provider "facebook" and principal "123" give
        // "facebook-123". equals and hashCode leave it out because the two ids fully determine it.
        this.userIdentifier = providerIdentifier + "-" + principalIdentifier;
        // The only field left unchecked, because it may be null.
        this.username = username;
    }

    /** Return the provider identifier. */
    public String getProviderIdentifier() {
        return providerIdentifier;
    }

    /** Return the principal identifier. */
    public String getPrincipalIdentifier() {
        return principalIdentifier;
    }

    /** The combined {@link #getProviderIdentifier()}-{@link #getPrincipalIdentifier()}. */
    public String getUserIdentifier() {
        return userIdentifier;
    }
    
    /** Returns the token to be used in service calls. */
    public ProviderToken getToken() {
        return token;
    }

    /** @return the username as retrieved from the identity provider. This might return <code>null</code> when the provider does not provide it. */
    public String getUsername() {
        return username;
    }

    /**
     * Creates an OAuth object with the same details as this instance, but with a different provider access token.
     *
     * @param newAccessToken A {@link ProviderToken} that will be set on the OAuth object on return.
     *
     * @return A newly constructed OAuth instance.
     */
    public OAuth withProviderToken(ProviderToken newAccessToken) {
        // Goes through the constructor, so the new token is null-checked and userIdentifier is
        // rebuilt from the same ids.
        return new OAuth(providerIdentifier, principalIdentifier, newAccessToken, username);
    }

    @Override
    public String toString() {
        // The output includes the token's own toString.
        return MoreObjects.toStringHelper(OAuth.class).add("providerIdentifier", getProviderIdentifier())
                .add("principalIdentifier", getPrincipalIdentifier()).add("token", getToken())
                .add("username", getUsername()).toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getProviderIdentifier(), getPrincipalIdentifier(), getToken(), getUsername());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof OAuth) && equals((OAuth) other);
    }

    /**
     * Compares the same four fields that hashCode uses.
     */
    protected boolean equals(@Nullable OAuth other) {
        return (other != null) && Objects.equal(getProviderIdentifier(), other.getProviderIdentifier())
                && Objects.equal(getPrincipalIdentifier(), other.getPrincipalIdentifier())
                && Objects.equal(getToken(), other.getToken())
                && Objects.equal(getUsername(), other.getUsername());
    }

}
