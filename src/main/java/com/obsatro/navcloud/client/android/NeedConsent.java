/*
 * Carries a non-null privacy agreement; only this package can construct it, and a null agreement
 * throws NullPointerException at once.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NeedConsent {

    private final PrivacyAgreement privacyAgreement;

    NeedConsent(final PrivacyAgreement privacyAgreement) {
        this.privacyAgreement = Preconditions.checkNotNull(privacyAgreement);
    }

    public PrivacyAgreement getPrivacyAgreement() {
        return privacyAgreement;
    }
}
