/*
 * Shared string constants: names of preference files, keys stored inside them, and labels recorded
 * for audited button clicks.
 */
package com.obsatro.mydrive.commons;

public interface CommonConstants {

    /*Audit*/
    String CLICK_ON_CREATE_ACCOUNT_BUTTON = "CreateAccountButton";
    String CLICK_ON_LOGIN_BUTTON = "LoginButton";

    String PRIVACY_AGREEMENT_KEY = "privacyAgreement";

    /**
     * A preferences file name, not a key; the entries ending in _KEY are keys within a file.
     */
    String USER_SHARED_PREFS_NAME = "UserPreferences";

    String MUID_KEY = "muid";

    String USERSTATE_KEY = "userstate";

    /**
     * Three related keys holding the initial map center and its label and address.
     */
    String INITIAL_CENTER_LOCATION = "initial.center.location";
    String INITIAL_CENTER_LOCATION_LABEL = "initial.center.location.label";
    String INITIAL_CENTER_LOCATION_ADDRESS = "initial.center.location.address";

    String WELCOME_SCREEN = "WelcomeScreenDone";

    String GEO_INTENT_CONSUMED_KEY = "geo_intent_consumed";

    String SEARCH_BAR_PHRASE = "search_bar_phrase";

    // shared prefs name for In App Purchase
    String IAP_SHARED_PREFS_NAME = "InAppPurchasePersistantData";
}
