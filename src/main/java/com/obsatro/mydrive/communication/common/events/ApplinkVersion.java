/*
 * Event carrying a major and minor version byte pair. The no-argument constructor marks it unset
 * and fills both with zero, so only isSet() tells an unset event apart from a set version 0.0.
 */
package com.obsatro.mydrive.communication.common.events;

public class ApplinkVersion extends ApplinkBaseEvent {
    private final byte mMajorVersion;
    private final byte mMinorVersion;

    public ApplinkVersion(byte majorVersion, byte minorVersion) {
        super(true);
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
    }

    public ApplinkVersion() {
        super(false);
        mMajorVersion = 0;
        mMinorVersion = 0;
    }

    public byte getMajorVersion() {
        return mMajorVersion;
    }

    public byte getMinorVersion() {
        return mMinorVersion;
    }
}
