/*
 * Read-only view of persisted purchase, device and user data, with Optional for values that may
 * never have been stored. Callers can subscribe for a callback when that data changes.
 */
package com.obsatro.mydrive.tomtomservices.datamodel.persistence;

import com.google.common.base.Optional;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.UserState;

import java.util.Set;

public interface InAppPurchasePersistentData {

    interface DataChangedListener {
        void dataChanged();
    }

    Optional<String> getMuid();

    Optional<String> getDeviceType();

    Optional<String> getCsl();

    Set<String> getCookies();

    Optional<Boolean> isServicesEnabled();

    UserState getUserState();

    Optional<String> getUserEmail();

    void subscribeForDataChanges(DataChangedListener listener);

    void unsubscribeForDataChanges(DataChangedListener listener);

    Optional<String> getHome2Host();
}
