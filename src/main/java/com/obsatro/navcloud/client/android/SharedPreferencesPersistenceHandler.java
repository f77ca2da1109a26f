/*
 * Stores string key-value pairs in one SharedPreferences file, namespacing each key by user. The
 * stored name is the shared prefix, then the user identifier or GLOBAL_PERSONAL_DATA_PREFIX, then
 * a colon and the key. Each non-null write by a named user also records that user as the last user
 * id. Deleting a user removes every preference under that user's namespace. All public methods are
 * synchronized on this object, and each write is committed before the method returns.
 */
package com.obsatro.navcloud.client.android;

import android.content.SharedPreferences;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.PersistenceHandler;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Keeps NavCloud's persisted values (session, credentials, consent, ...) in {@link SharedPreferences}, per user.
 */
@ParametersAreNonnullByDefault
public class SharedPreferencesPersistenceHandler implements PersistenceHandler {

    /**
     * The keys NavCloud stores.
     */
    public enum PersistenceKey {
        SESSION, OAUTH, CONSENT, SELECTOR, LINK_IDENTIFIER
    }

    private static final String PREFIX = "navcloud:";

    /**
     * This name has no colon after the prefix, so it never starts with any user prefix;
     * deleteUserData therefore never removes it.
     */
    private static final String LAST_USER_ID = PREFIX + "last_user_id";

    private final SharedPreferences preferences;

    public SharedPreferencesPersistenceHandler(SharedPreferences preferences) {
        this.preferences = Preconditions.checkNotNull(preferences);
    }

    private static String userPrefix(@Nullable String userIdentifier) {
        // Example: user u1 and key SESSION give navcloud:u1:SESSION. A null user puts
        // GLOBAL_PERSONAL_DATA_PREFIX where the id would go.
        return PREFIX + (userIdentifier == null ? GLOBAL_PERSONAL_DATA_PREFIX : userIdentifier) + ":";
    }

    @Nullable
    @Override
    public synchronized String getPersistedKeyValue(@Nullable String userIdentifier, String key) {
        return preferences.getString(userPrefix(userIdentifier) + key, null);
    }

    @Override
    public synchronized void persistKeyValuePair(@Nullable String userIdentifier, String key, @Nullable String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the entry instead of storing null, so a later read returns null, as
        // it does for a key never set.
        if (value == null) {
            editor.remove(userPrefix(userIdentifier) + key);
        } else {
            editor.putString(userPrefix(userIdentifier) + key, value);
            // Only non-null writes for a named user update the last user id; removals and global
            // writes leave it as it was.
            if (userIdentifier != null) {
                editor.putString(LAST_USER_ID, userIdentifier);
            }
        }
        // commit writes synchronously, so the change is stored when this method returns.
        editor.commit();
    }

    @Override
    public synchronized void deleteUserData(String userIdentifier) {
        final String prefix = userPrefix(userIdentifier);
        final SharedPreferences.Editor editor = preferences.edit();
        // The prefix ends with a colon, so deleting user a leaves user ab's keys alone. The last
        // user id is kept even if it names the deleted user.
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    @Nullable
    @Override
    public synchronized String getLastUserId() {
        return preferences.getString(LAST_USER_ID, null);
    }
}
