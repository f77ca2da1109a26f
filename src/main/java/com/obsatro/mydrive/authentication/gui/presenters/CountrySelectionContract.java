package com.obsatro.mydrive.authentication.gui.presenters;

/**
 * Interface for Presenter-View communications.
 */
public interface CountrySelectionContract {

    /**
     * Actions that the Presenter will execute on the View.
     */
    interface ViewActions {
        /**
         * Called with the default locale string when nothing was selected yet; selectLocale is
         * used otherwise.
         */
        void ensureVisible(String locale);

        void selectLocale(String locale);

        void dismiss();

        void goBack();
    }

    /**
     * Actions that the View will issue to the Presenter.
     */
    interface UserActions {
        void countrySelected();

        void backPressed();
    }
}
