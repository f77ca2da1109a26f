package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Base class for all CRDT element states.
 */
@ParametersAreNonnullByDefault
public abstract class CrdtElementState<Entity, EntityState extends CrdtElementState<Entity, EntityState>> implements
        Serializable, Comparable<EntityState>, WithId {
    /**
     * Builder class for {@link CrdtElementState}.
     *
     * @param <E>
     *         The type of entity be contained in the {@link CrdtElementState}.
     * @param <ES>
     *         The type of {@link CrdtElementState} object that this {@code Builder} will create.
     * @param <ESB>
     *         The type of the {@link Builder} itself. Used to enable proper typing in subclasses.
     */
    public abstract static class Builder<E, ES extends CrdtElementState<E, ES>, ESB extends Builder<E, ES, ESB>> {
        /**
         * Favorite.StateBuilder.build sets this just before creating the state, because the state
         * constructor reads it.
         */
        protected E value;
        protected boolean removed;
        protected boolean timeCorrectionNeeded;

        /**
         * Package-private, so only builders in this package can extend it.
         */
        Builder() {
        }

        public ESB setRemoved(boolean removed) {
            this.removed = removed;
            return self();
        }

        public ESB setTimeCorrectionNeeded(boolean value) {
            this.timeCorrectionNeeded = value;
            return self();
        }

        public ESB setValue(E value) {
            this.value = value;
            return self();
        }

        /**
         * Returns this, typed as the concrete builder, so chained setters keep the subclass type.
         */
        protected abstract ESB self();

        /**
         * Create a new {@link CrdtElementState} based on the current state of the {@code Builder}.
         */
        public abstract ES build();
    }

    private final boolean removed;
    /**
     * Transient, so this flag reads false after deserialization, whatever it was when written.
     */
    private final transient boolean timeCorrectionNeeded;

    /**
     * Whether this object has been removed from the set.
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * Whether the time of this state still needs to be corrected.
     */
    public boolean isTimeCorrectionNeeded() {
        return timeCorrectionNeeded;
    }

    //-----------------------------------------------------------------------------------------------------------------

    protected CrdtElementState(boolean removed, boolean timeCorrectionNeeded, Entity value) {
        this.removed = removed;
        this.timeCorrectionNeeded = timeCorrectionNeeded;
        // Calls an overridable method before subclass field initializers run. A subclass must not
        // give its value field an initializer, or that initializer would overwrite the value set
        // here.
        setValue(value);
    }

    /**
     * The element contained in this state.
     */
    public abstract Entity getValue();

    /* package */abstract void setValue(Entity value);

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Covers the same three properties as equalsInternal.
        return Objects.hashCode(getValue(), isRemoved(), isTimeCorrectionNeeded());
    }

    private boolean equalsInternal(@Nullable EntityState obj) {
        return this == obj ||
                obj != null &&
                        Objects.equal(getValue(), obj.getValue()) &&
                        isRemoved() == obj.isRemoved() &&
                        isTimeCorrectionNeeded() == obj.isTimeCorrectionNeeded();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(@Nullable Object obj) {
        // Compares getClass, not instanceof, so states of different concrete classes are never
        // equal. The cast below only ever sees an object of this same class.
        return this == obj ||
                obj != null &&
                        getClass() == obj.getClass() &&
                        equalsInternal((EntityState) obj);
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", getValue())
                .add("removed", isRemoved())
                .add("timeCorrectionNeeded", isTimeCorrectionNeeded())
                .toString();
    }
}
