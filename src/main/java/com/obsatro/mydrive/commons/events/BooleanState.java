package com.obsatro.mydrive.commons.events;

import com.google.common.base.MoreObjects;

/**
 * A state that is one yes/no value; equal to a state of the same class with the same value.
 */
abstract class BooleanState {

    private final boolean mValue;

    BooleanState(final boolean value) {
        mValue = value;
    }

    boolean value() {
        return mValue;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && ((BooleanState) o).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + (mValue ? 1 : 0);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).addValue(mValue).toString();
    }
}
