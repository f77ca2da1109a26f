/*
 * Presenter for the country picker: on construction it marks the given locale as selected or, when
 * none is given, scrolls the device's default locale into view, and it maps each user action to
 * exactly one view action.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import java.util.Locale;

public class CountrySelectionPresenter implements CountrySelectionContract.UserActions {

    private final CountrySelectionContract.ViewActions mView;

    public CountrySelectionPresenter(CountrySelectionContract.ViewActions view, String selectedLocale) {
        mView = view;
        if (selectedLocale != null) {
            mView.selectLocale(selectedLocale);
        } else {
            final String defaultLocale = Locale.getDefault().toString();
            mView.ensureVisible(defaultLocale);
        }
    }

    @Override
    public void countrySelected() {
        mView.dismiss();
    }

    @Override
    public void backPressed() {
        mView.goBack();
    }
}
