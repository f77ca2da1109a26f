/*
 * Caches purchase-related device and user data in memory and persists it in a private
 * SharedPreferences file. The constructor loads every field through read(). Each setter compares
 * the new value with the cached one and calls write() only on a difference; write() clears the
 * whole file, rewrites every present field, then notifies the subscribed listeners. Getters return
 * the cached values without touching storage. Instances come from InAppPurchasePesistentDataGetter
 * because the constructor is package-private.
 */
package com.obsatro.mydrive.tomtomservices.datamodel.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.UserState;

import java.net.HttpCookie;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InAppPurchasePersistentDataImpl implements InAppPurchasePersistentData {

    private static final String EMAIL_KEY = "useremail";
    private static final String MUID_KEY = "muid";
    private static final String DEVICE_TYPE_KEY = "devicetype";
    private static final String ODS_KEY = "ods";
    private static final String HOME2HOST_KEY = "home2_host";
    private static final String SHOPHOST_KEY = "shop_host";
    private static final String SOFTWARE_VERSION_KEY = "software_version";
    private static final String COOKIES_KEY = "cookies";

    private final SharedPreferences mPrefs;
    /**
     * Copy-on-write, so a listener may subscribe or unsubscribe from inside dataChanged without
     * disturbing the notification loop in write().
     */
    private final List<DataChangedListener> mListeners = Lists.newCopyOnWriteArrayList();

    /**
     * A string set is stored as a count key plus one key per element. For key cookies with two
     * entries, that is stringset_size_cookies = 2, stringset_value_0_cookies and
     * stringset_value_1_cookies.
     */
    private static final String STRINGSET_SIZE_FORMAT = "stringset_size_%s";
    private static final String STRINGSET_VALUE_FORMAT = "stringset_value_%d_%s";
    private static final String SERVICES_ENABLED_KEY = "servicesenabled";
    private static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;

    private Optional<String> mMuid = Optional.absent();
    private Optional<String> mDeviceType = Optional.absent();
    private Optional<String> mCslHost = Optional.absent();
    /**
     * Left unassigned here, but read() in the constructor assigns both fields, and getStringPrefs
     * never returns null.
     */
    private Optional<String> mHome2Host;
    private Optional<String> mShopHost;
    private Set<String> mCookies = new HashSet<>();
    private Optional<Boolean> mServicesEnabled = Optional.absent();
    private UserState mUserState = UserState.INITIAL;
    private Optional<String> mEmail = Optional.absent();
    private Optional<String> mSoftwareVersion = Optional.absent();

    InAppPurchasePersistentDataImpl(final Context context) {
        mPrefs = context.getSharedPreferences("InAppPurchasePersistantData", SHARED_PREFS_MODE);
        read();
    }

    @Override
    public Optional<String> getMuid() {
        return mMuid;
    }

    @Override
    public Optional<String> getDeviceType() {
        return mDeviceType;
    }

    @Override
    public Optional<String> getCsl() {
        return mCslHost;
    }

    @Override
    public Set<String> getCookies() {
        // Returns the cached set itself rather than a copy.
        return mCookies;
    }

    @Override
    public Optional<Boolean> isServicesEnabled() {
        return mServicesEnabled;
    }

    public void setMuid(final String muid) {
        Preconditions.checkNotNull(muid);
        // orNull turns an absent value into null, which never equals the non-null argument, so the
        // first set of a field always writes.
        if (!muid.equals(mMuid.orNull())) {
            mMuid = Optional.of(muid);
            write();
        }
    }

    public void setDeviceType(final String deviceType) {
        Preconditions.checkNotNull(deviceType);
        if (!deviceType.equals(mDeviceType.orNull())) {
            mDeviceType = Optional.of(deviceType);
            write();
        }
    }

    public void setCsl(final String cslHost) {
        Preconditions.checkNotNull(cslHost);
        if (!cslHost.equals(mCslHost.orNull())) {
            mCslHost = Optional.of(cslHost);
            write();
        }
    }

    public void setCookies(final Set<String> cookies) {
        Preconditions.checkNotNull(cookies);
        // Set equality ignores order, and the incoming set is copied so that later changes by the
        // caller do not reach the cache.
        if (!cookies.equals(mCookies)) {
            mCookies = new HashSet<>(cookies);
            write();
        }
    }

    public void setServicesEnabled(final boolean servicesEnabled) {

        // Writes when nothing was stored yet or the stored value differs, so setting false on a
        // fresh file still persists false.
        if (!mServicesEnabled.isPresent() || mServicesEnabled.get() != servicesEnabled) {
            mServicesEnabled = Optional.of(servicesEnabled);
            write();
        }
    }

    /**
     * Missing string keys load as absent and a missing cookie count as an empty set. A missing
     * user state loads as 0, which is passed to UserState.fromNumber.
     */
    private void read() {
        mMuid = getStringPrefs(MUID_KEY);
        mDeviceType = getStringPrefs(DEVICE_TYPE_KEY);
        mCslHost = getStringPrefs(ODS_KEY);
        mCookies = getStringSetPrefs(COOKIES_KEY);
        mServicesEnabled = getBooleanPrefs(SERVICES_ENABLED_KEY);
        mUserState = UserState.fromNumber(mPrefs.getInt("userstate", 0));
        mEmail = getStringPrefs(EMAIL_KEY);

        mShopHost = getStringPrefs(SHOPHOST_KEY);
        mHome2Host = getStringPrefs(HOME2HOST_KEY);
        mSoftwareVersion = getStringPrefs(SOFTWARE_VERSION_KEY);
    }

    private void write() {
        // Clearing first means an absent field is removed from the file instead of keeping an old
        // value. The editor's changes land together on apply, which updates memory at once and
        // disk in the background.
        final SharedPreferences.Editor e = mPrefs.edit().clear();
        e.putInt("userstate", mUserState.getNumber());
        writeString(e, MUID_KEY, mMuid);
        writeString(e, DEVICE_TYPE_KEY, mDeviceType);
        writeString(e, ODS_KEY, mCslHost);
        writeString(e, EMAIL_KEY, mEmail);

        putStringSetPrefs(e, COOKIES_KEY, mCookies);
        writeBoolean(e, SERVICES_ENABLED_KEY, mServicesEnabled);
        writeString(e, HOME2HOST_KEY, mHome2Host);
        writeString(e, SHOPHOST_KEY, mShopHost);
        writeString(e, SOFTWARE_VERSION_KEY, mSoftwareVersion);
        e.apply();
        // Listeners run after every write, on the calling thread and with no argument, and use the
        // getters to see what changed.
        for (final DataChangedListener l : mListeners) {
            l.dataChanged();
        }
    }



    private void writeBoolean(final SharedPreferences.Editor e, final String key, final Optional<Boolean> value) {
        if (value.isPresent()) {
            e.putBoolean(key, value.get());
        }
    }

    private void writeString(final SharedPreferences.Editor e, final String key, final Optional<String> value) {
        if (value.isPresent()) {
            e.putString(key, value.get());
        }
    }

    private Optional<Boolean> getBooleanPrefs(final String key) {
        return mPrefs.contains(SERVICES_ENABLED_KEY)
                ? Optional.of(mPrefs.getBoolean(key, false)) : Optional.<Boolean>absent();
    }

    private Set<String> getStringSetPrefs(final String key) {
        // The count key defaults to 0, so a set that was never written reads back empty.
        final int entries = mPrefs.getInt(String.format(STRINGSET_SIZE_FORMAT, key), 0);
        final Set<String> result = new HashSet<>(entries);
        for (int i = 0; i < entries; ++i) {
            // Locale.UK keeps the index digits in ASCII whatever the device locale, so the keys
            // written and read match.
            final String entry = mPrefs.getString(String.format(Locale.UK, STRINGSET_VALUE_FORMAT, i, key), null);
            result.add(entry);
        }
        return result;
    }

    private void putStringSetPrefs(final SharedPreferences.Editor e, final String key, final Set<String> values) {
        final int valueCount = values.size();
        e.putInt(String.format(STRINGSET_SIZE_FORMAT, key), valueCount);
        // Indices follow the set's iteration order, which is arbitrary, so only membership
        // survives a round trip.
        int i = 0;
        for (final String value : values) {
            e.putString(String.format(Locale.UK, STRINGSET_VALUE_FORMAT, i, key), value);
            i++;
        }
    }

    private Optional<String> getStringPrefs(final String key) {
        return Optional.fromNullable(mPrefs.getString(key, null));
    }

    @Override
    public void subscribeForDataChanges(final DataChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unsubscribeForDataChanges(final DataChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public UserState getUserState() {
        return mUserState;
    }

    public void setUserState(final UserState newState) {
        Preconditions.checkNotNull(newState);
        if (!newState.equals(mUserState)) {
            mUserState = newState;
            write();
        }
    }

    @Override
    public Optional<String> getUserEmail() {
        return mEmail;
    }

    public void setEmail(final String emailadress) {
        Preconditions.checkNotNull(emailadress);
        // Because of the null check above, fromNullable always yields a present value here.
        if (!emailadress.equals(mEmail.orNull())) {
            mEmail = Optional.fromNullable(emailadress);
            write();
        }
    }

    /**
     * Resets every field to its empty default and writes once. Afterwards the file holds only the
     * userstate number and a cookie count of 0, and listeners are notified.
     */
    public void clear() {
        mMuid = Optional.absent();
        mDeviceType = Optional.absent();
        mCslHost = Optional.absent();
        mCookies = new HashSet<>();
        mServicesEnabled = Optional.absent();
        mUserState = UserState.INITIAL;
        mEmail = Optional.absent();
        mShopHost = Optional.absent();
        mHome2Host = Optional.absent();
        mSoftwareVersion = Optional.absent();
        write();
    }

    /**
     * Each cookie is stored in its HttpCookie.toString form. The resulting set goes through the
     * string-set setter, so an unchanged set causes no write.
     */
    public void setCookies(final Iterable<HttpCookie> cookies) {
        final Set<String> cookieStrings = Sets.newHashSet();
        for (final HttpCookie cookie : cookies) {
            cookieStrings.add(cookie.toString());
        }
        setCookies(cookieStrings);
    }

    public void setPndInfo(final String muid, final String deviceType, final String cslHost, final String home2Host, final String shopHost,
                           final String softwareVersion) {
        // Instead of comparing fields one by one, this takes the whole-object hash before and
        // after assigning all six values and writes only when the two differ. Optional.of throws
        // NullPointerException on a null argument, leaving the fields assigned before it updated
        // and skipping the write.
        final int startstate = hashCode();
        mMuid = Optional.of(muid);
        mDeviceType = Optional.of(deviceType);
        mCslHost = Optional.of(cslHost);
        mHome2Host = Optional.of(home2Host);
        mShopHost = Optional.of(shopHost);
        mSoftwareVersion = Optional.of(softwareVersion);
        if (startstate != hashCode()) {
            write();
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCookies == null) ? 0 : mCookies.hashCode());
        result = prime * result + ((mCslHost == null) ? 0 : mCslHost.hashCode());
        result = prime * result + ((mDeviceType == null) ? 0 : mDeviceType.hashCode());
        result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
        result = prime * result + ((mServicesEnabled == null) ? 0 : mServicesEnabled.hashCode());
        result = prime * result + ((mHome2Host == null) ? 0 : mHome2Host.hashCode());
        result = prime * result + ((mMuid == null) ? 0 : mMuid.hashCode());
        result = prime * result + ((mShopHost == null) ? 0 : mShopHost.hashCode());
        result = prime * result + ((mSoftwareVersion == null) ? 0 : mSoftwareVersion.hashCode());
        result = prime * result + ((mUserState == null) ? 0 : mUserState.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            final InAppPurchasePersistentDataImpl other = (InAppPurchasePersistentDataImpl) obj;
            result = Objects.equal(mCookies, other.mCookies) && Objects.equal(mCslHost, other.mCslHost) && Objects.equal(mDeviceType, other.mDeviceType) &&
                        Objects.equal(mEmail, other.mEmail) && Objects.equal(mServicesEnabled, other.mServicesEnabled) && Objects.equal(mHome2Host, other.mHome2Host)
                        && Objects.equal(mMuid, other.mMuid) && Objects.equal(mShopHost, other.mShopHost) && Objects.equal(mSoftwareVersion, other.mSoftwareVersion)
                        && Objects.equal(mUserState, other.mUserState);
        }
        return result;

    }

    @Override
    public Optional<String> getHome2Host() {
        // Assigned only by setPndInfo, read() and clear(); the shop host and software version are
        // persisted the same way but have no getter.
        return mHome2Host;
    }


}
