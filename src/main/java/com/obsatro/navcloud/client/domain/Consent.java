/*
 * Serializable value pairing a selector with a digest; the constructor rejects a null for either
 * with NullPointerException, and neither can change afterwards.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class Consent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String digest;
    private final String selector;

    /**
     * Arguments come selector first, digest second.
     */
    public Consent(String selector, String digest) {
        this.digest = Preconditions.checkNotNull(digest);
        this.selector = Preconditions.checkNotNull(selector);
    }

    public String getDigest() {
        return digest;
    }

    public String getSelector() {
        return selector;
    }
}
