/*
 * Holds profile bytes, copying the array on the way in and on every read, so callers cannot change
 * the stored data.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Profile {

    private final byte[] profileData;

    Profile(final byte[] profileData) {
        this.profileData = Preconditions.checkNotNull(profileData).clone();
    }

    public byte[] getProfileArchive() {
        return profileData.clone();
    }
}
