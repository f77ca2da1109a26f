package com.obsatro.navcloud.common.iam;

/**
 * The identity provider answered with an error other than bad credentials.
 */
public class IamException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public IamException(String message, int responseCode) {
        super(message + " (HTTP " + responseCode + ")");
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
