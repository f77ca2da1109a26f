package com.obsatro.navcloud.client.android;

/**
 * This enum describes what changed between the last version of T received and the new one.
 */
public enum ChangeType {

    /**
     * Nothing changed, the updated entity version is identical to the last one.
     */
    NONE,

    /**
     * The metadata field of the entity changed, but not his value.
     */
    METADATA,

    /**
     * The value of the entity and his metadata changed. This says nothing about how much
     * the value changed, it merely says the entity properties changed, the value property
     * alone or both.
     */
    METADATA_AND_VALUE,

    /**
     * ChangeType could not be determined (because we received an entity for the first time)
     */
    UNKNOWN

};
