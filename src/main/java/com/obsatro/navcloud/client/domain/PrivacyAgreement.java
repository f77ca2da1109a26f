/*
 * Immutable pair of the agreement's tag and its text, both checked for null at construction.
 * equals and hashCode use both fields. toString shows only the tag, which keeps the full text out
 * of logs.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The privacy agreement text the user has to consent to, identified by its tag (the digest that a
 * {@link Consent} refers to).
 */
@ParametersAreNonnullByDefault
public class PrivacyAgreement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tag;

    private final String body;

    public PrivacyAgreement(String tag, String body) {
        // checkNotNull throws a NullPointerException, so this constructor cannot build an
        // agreement missing its tag or body.
        this.tag = Preconditions.checkNotNull(tag);
        this.body = Preconditions.checkNotNull(body);
    }

    public String getTag() {
        return tag;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag, body);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Both tag and body must match; the same tag with a different body counts as a different
        // agreement.
        return other instanceof PrivacyAgreement && Objects.equal(tag, ((PrivacyAgreement) other).tag)
                && Objects.equal(body, ((PrivacyAgreement) other).body);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tag", tag).toString();
    }
}
