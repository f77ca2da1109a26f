package com.obsatro.navcloud.common.iam;

/**
 * Parses responses from the identity provider
 *
 */
public interface IdentityProviderResponseParser {
    /**
     * Parses an input string and returns an IamToken
     *
     * @param iamTokenResponseString the response string. Not null
     * @return IamToken instance
     */
    IamToken getToken(String iamTokenResponseString);

    /**
     * Parses a token info response string and returns the user id
     *
     * @param iamTokeninfoResponseString the response string. Not null
     * @return the user id
     */
    String getUserId(String iamTokeninfoResponseString);
}
