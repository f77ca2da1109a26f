package com.obsatro.mydrive.authentication.gui.presenters;

/**
 * Contract between {@link StateSelectionPresenter} and its consumers.
 */
public interface StateSelectionContract {

    /**
     * Called by the view when the user acts in the state dialog.
     */
    interface UserActions {

        /**
         * The back button of the dialog was pressed.
         */
        void backPressed();

        /**
         * The user has selected a state.
         */
        void stateSelected(String state);
    }

    /**
     * Called by the presenter to drive the state dialog.
     */
    interface ViewActions {

        /**
         * Dismisses everything.
         */
        void dismiss();

        /**
         * Go to previous dialog.
         */
        void goBack();

        /**
         * Selects the state in the view country.
         */
        void selectState(String state);
    }
}
