package com.obsatro.navcloud.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Information about a device which is authorised under a {@link AuthenticatedSession}.
 */
@ParametersAreNonnullByDefault
public class Device {

    /**
     * Enforced by verifyDeviceId. An identifier of exactly 512 characters is accepted.
     */
    private final static int MAX_LENGTH_DEVICE_ID = 512;

    private final String id;

    private final String name;

    private final long lastModified;

    private final ImmutableMap<String, String> attributes;

    /**
     * Id and name are checked. Null attributes stay null rather than becoming an empty map, so
     * getAttributes may return null. A null key or value in the map makes copyOf throw.
     */
    Device(final String id, final String name, final long lastModified, @Nullable final Map<String, String> attributes) {
        this.id = verifyDeviceId(id);
        this.name = Preconditions.checkNotNull(name);
        this.lastModified = lastModified;
        this.attributes = attributes == null ? null : ImmutableMap.copyOf(attributes);
    }

    /**
     * Creates a new {@link DeviceBuilder} to create new {@link Device} instances.
     *
     * @param id           unique device identifier.
     * @param name         human-readable name for the device.
     * @param lastModified last modified time in milliseconds since epoch.
     * @return a new {@link DeviceBuilder} to create new {@link Device} instances.
     */
    public static DeviceBuilder builder(final String id, final String name, final long lastModified) {
        return new DeviceBuilder(id, name, lastModified);
    }

    /**
     * Shared with DeviceInfo. Rejects a null id, an id starting with "_", and ids over 512
     * characters. The failure messages include the id.
     */
    static String verifyDeviceId(final String id) {
        Preconditions.checkNotNull(id);
        Preconditions.checkArgument(!id.startsWith("_"), "Device identifier shouldn't start with _, current: " + id);
        Preconditions.checkArgument(id.length() <= MAX_LENGTH_DEVICE_ID, "Device identifier is more than 512 characters: " + id);
        return id;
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
     * Returns the device name. This could include the model of the device.
     *
     * @return the human-readable device name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the last modified time in milliseconds since epoch.
     *
     * @return the last modified time in milliseconds since epoch.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the attributes associated with the device. This could contain device model, architecture etc.
     *
     * @return an immutable map of the attributes of this device.
     */
    @Nullable
    public ImmutableMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Creates a new {@link DeviceBuilder} with the current properties.
     *
     * @return a new {@link DeviceBuilder} with the current properties.
     */
    public DeviceBuilder copy() {
        // A builder seeded with every field, including the attribute map.
        return new DeviceBuilder(id, name, lastModified).setAttributes(attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name, lastModified, attributes);
    }

    /**
     * equals(Object) delegates here, so both overloads compare the same four fields that hashCode
     * uses.
     */
    public boolean equals(@Nullable final Device other) {
        return other == this
               || other != null
                  && Objects.equal(id, other.id)
                  && Objects.equal(name, other.name)
                  && lastModified == other.lastModified
                  && Objects.equal(attributes, other.attributes);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Device && equals((Device)obj);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("name", name)
            .add("lastModified", lastModified)
            .add("attributes", attributes)
            .toString();
    }

    /**
     * Builder class for {@link Device}.
     */
    public static class DeviceBuilder {

        private String id;

        private String name;

        private long lastModified;

        @Nullable
        private Map<String, String> attributes;

        /**
         * The builder checks nothing, so invalid ids or names only fail in build.
         */
        protected DeviceBuilder(final String id, final String name, final long lastModified) {
            this.id = id;
            this.name = name;
            this.lastModified = lastModified;
        }

        public DeviceBuilder setId(final String id) {
            this.id = id;
            return self();
        }

        public DeviceBuilder setName(final String name) {
            this.name = name;
            return self();
        }

        public DeviceBuilder setLastModified(final long lastModified) {
            this.lastModified = lastModified;
            return self();
        }

        public DeviceBuilder setAttributes(@Nullable final Map<String, String> attributes) {
            this.attributes = attributes;
            return self();
        }

        /**
         * Throws NullPointerException or IllegalArgumentException when the id or name fail the
         * checks in the Device constructor.
         */
        public Device build() {
            return new Device(id, name, lastModified, attributes);
        }

        protected DeviceBuilder self() {
            return this;
        }
    }
}
