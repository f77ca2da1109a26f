/*
 * Passes the state dialog's two user actions to the view: choosing a state dismisses everything,
 * and back returns to the previous dialog.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

public class StateSelectionPresenter implements StateSelectionContract.UserActions {

    private final StateSelectionContract.ViewActions mView;

    public StateSelectionPresenter(StateSelectionContract.ViewActions view) {
        mView = view;
    }

    @Override
    public void stateSelected(String state) {
        mView.dismiss();
    }

    @Override
    public void backPressed() {
        mView.goBack();
    }
}
