package com.obsatro.navcloud.client;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Provides access to a "key-value" model of a storage.
 * It will be used to store key-value pairs into a persistent "table" with three fields:
 * - userIdentifier
 * - key (ex. userProfile)
 * - value (ex. JSON of a user profile)
 *
 */
@ParametersAreNonnullByDefault
public interface PersistenceHandler {

    /**
     * Prefix used for global personal data in the persistent storage.
     */
    String GLOBAL_PERSONAL_DATA_PREFIX = "global_personal_data";

    /**
     * Reads a value from the persistent storage, based on the key and the userIdentifier.
     *
     * @param userIdentifier : The parameter represents the defined user identifier.
     *
     * @param key                 : The parameter represents the type of the persistence entity.
     *
     * @return Returns the value of the key-value pair present for provided UserIdentifier, or null if it is not present (in the key-value pair model)
     */
    @Nullable
    String getPersistedKeyValue(@Nullable String userIdentifier, String key);

    /**
     * Writes a key-value pair in the storage, based on the key and the userIdentifier.
     * If a key is already present, it is overridden.
     *
     * @param userIdentifier : The parameter represents the tracked user identifier.
     *
     * @param key            : The parameter represents the type of the persistence entity.
     *
     * @param value            : The parameter represents value which should be stored.
     */
    void persistKeyValuePair(@Nullable String userIdentifier, String key, @Nullable String value);

    /**
     * Deletes all the information from the given personal data content.
     *
     * @param userIdentifier the user identifier
     */
    void deleteUserData(String userIdentifier);

    /**
     * Reads last user identifier associated with this PersistenceHandler.
     *
     * @return the last userID for which the storage was used.
     */
    @Nullable
    String getLastUserId();

}
