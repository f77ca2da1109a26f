/*
 * Deprecated subclass of AuthenticationManager whose constructors forward their arguments
 * unchanged to the matching superclass constructors. It adds no behavior beyond logging a
 * deprecation warning on each instantiation, so logon and refreshToken work exactly as in the
 * parent.
 */
package com.obsatro.navcloud.client.iam;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory class for OAuth (NavCloud credentials). OAuth is created for a user by means of {@link CredentialFactory#logon(String, String)}.
 * 
 * @deprecated Use {@link AuthenticationManager} instead.
 */
@Deprecated
public class CredentialFactory extends AuthenticationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialFactory.class);

    @Deprecated
    public CredentialFactory() {
        super();
        // The warning is logged only after super returns, so a failure during superclass
        // construction logs nothing. The class object is formatted through its toString, giving
        // "class" followed by the qualified name.
        LOGGER.warn("{} is deprecated and will be removed in future versions", CredentialFactory.class);
    }

    @Deprecated
    public CredentialFactory(URL oauthLogonUrl, URL oauthTokenInfoUrl, String clientId, String clientSecret) {
        super(oauthLogonUrl, oauthTokenInfoUrl, clientId, clientSecret);
        LOGGER.warn("{} is deprecated and will be removed in future versions", CredentialFactory.class);
    }

    @Deprecated
    public CredentialFactory(
            URL oauthLogonUrl, URL oauthTokenInfoUrl, String clientId, String clientSecret,
            String providerId) {
        super(oauthLogonUrl, oauthTokenInfoUrl, clientId, clientSecret, providerId);
        LOGGER.warn("{} is deprecated and will be removed in future versions", CredentialFactory.class);
    }
}
