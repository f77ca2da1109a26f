package com.obsatro.navcloud.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Identifier and initial name of a device.
 */
@ParametersAreNonnullByDefault
public class DeviceInfo {
    private String id;
    private String initialName;

    public DeviceInfo(final String id, final String initialName) {
        // Same id rules as Device: not null, no leading underscore, and at most 512 characters.
        // The initial name must not be null.
        this.id = Device.verifyDeviceId(id);
        this.initialName = Preconditions.checkNotNull(initialName);
    }

    /**
     * Returns the device identifier.
     *
     * @return the device identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the initial device name used to bootstrap the device explicitly.
     *
     * @return the initial device name used to bootstrap the device explicitly.
     */
    public String getInitialName() {
        return initialName;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, initialName);
    }

    /**
     * equals(Object) delegates here, so equality and hashCode both cover id and initialName.
     */
    public boolean equals(@Nullable final DeviceInfo other) {
        return other == this
               || other != null
                  && Objects.equal(id, other.id)
                  && Objects.equal(initialName, other.initialName);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof DeviceInfo && equals((DeviceInfo)obj);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("initialName", initialName)
            .toString();
    }


}
