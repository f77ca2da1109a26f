/*
 * Declares what a screen can ask of its host activity: switch the action bar between a title and a
 * search box, watch search text through TextWatcher listeners, swap fragments and manage the back
 * stack, and move to the search or home screen. Several navigation calls come in pairs, one plain
 * and one taking a Bundle of arguments.
 */
package com.obsatro.mydrive.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;

public interface ActionBarController {
    void showTitle();

    void setTitle(String title2show);

    void showSearchBox();

    void clearSearchBoxText();

    void showSearchBoxClearButton(boolean show);

    void searchEditTextRequestFocus();

    void searchEditTextReleaseFocus();

    void hideKeyboard();

    /**
     * Callers should keep the TextWatcher they add so the same instance can later be passed to
     * removeOnSearchQueryChangeListener.
     */
    void addOnSearchQueryChangeListener(TextWatcher textWatcher);

    void removeOnSearchQueryChangeListener(TextWatcher textWatcher);

    void replaceFragment(Fragment newFragment);

    void showMenuButton();

    void showBackButton();

    void showSeparator(boolean show);

    void popBackStack();

    void clearBackStack();

    void popBackStackToMyPlaces();

    void hideActionButton();

    void showSearchResult(Bundle bundle);

    void showContactSearchResult(Bundle bundle);

    void exitFromSearchMode();

    boolean isActivationSkipped();

    void requestAuthentication();

    void goToSearchScreen();

    void goToSearchScreen(Bundle bundle);

    void goToHomeScreen();

    void goToHomeScreen(Bundle bundle);
}
