/*
 * Immutable value object that pairs an on/off flag with one of two measurement kinds; both are set
 * once in the constructor and afterwards only read.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.events;

public class KpiMeasurementEvent {
    public enum KpiType {
        MAP_DOWNLOAD,
        MAP_TRANSFER
    }

    private final boolean mIsEnabled;
    private final KpiType mType;

    public KpiMeasurementEvent(boolean isEnabled, KpiType type) {
        mIsEnabled = isEnabled;
        mType = type;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public KpiType getType() {
        return mType;
    }
}
