/*
 * Holds a value together with a timestamp, an optional tag and a flag for whether the item is
 * local to the device. The Date is cloned on the way in and on the way out, so callers cannot
 * change the stored time.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NavCloudEntity<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final String tag;

    private final Date timeStamp;

    private final T value;

    // Whether this item is local to the device rather than drawn from the remote
    private final boolean isLocal;

    public Date getTimeStamp() {
        // A clone is returned, so changes the caller makes to it leave this entity untouched.
        return (Date) timeStamp.clone();
    }

    public T getValue() {
        return value;
    }

    /**
     * value and timeStamp must be non-null; tag may be null.
     */
    protected NavCloudEntity(T value, Date timeStamp, @Nullable String tag, boolean isLocal) {
        Preconditions.checkNotNull(value);
        Preconditions.checkNotNull(timeStamp);

        this.tag = tag;
        this.timeStamp = (Date) timeStamp.clone();
        this.value = value;
        this.isLocal = isLocal;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public int hashCode() {
        // Matches equals by leaving out isLocal.
        return Objects.hashCode(value, tag, timeStamp);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return (other instanceof NavCloudEntity<?>) && equals((NavCloudEntity<?>) other);
    }

    protected boolean equals(@Nullable NavCloudEntity<?> other) {
        // isLocal is not compared, so two entities that differ only in locality count as equal.
        return (other != null) && Objects.equal(tag, other.getTag()) && Objects.equal(timeStamp, other.getTimeStamp())
                && Objects.equal(value, other.getValue());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("timeStamp", timeStamp.getTime()).add("tag", tag).add("value", value)
                .toString();
    }

    /**
     * Returns an unfinished builder that ends in "[" and leaves out the tag and value, for example
     * "NavCloudEntity, timestamp: 1000, [", so the caller can append to it.
     */
    public StringBuilder toPiiSafeStringBuilder() {
        return new StringBuilder().append(getClass().getSimpleName()).append(", timestamp: ").append(timeStamp.getTime())
                .append(", [");
    }
}
