/*
 * Declares the agreement screen's view-presenter contract: the screen implements ViewActions so
 * the presenter can close it, navigate or show authentication progress, and the presenter
 * implements UserActions to receive lifecycle calls, back presses and the two button clicks.
 */
package com.obsatro.mydrive.gui.presenters;

import android.os.Bundle;
import android.support.annotation.NonNull;

import io.reactivex.annotations.Nullable;

/**
 * Defines the contract between the View and the ActionListener for the agreement screen.
 */
public interface AgreementContract
{
    interface ViewActions
    {
        void finishScreen();

        void goToMainScreen();

        void goBack();

        void showAuthenticationInProgress();

        void goToLegalInformationDetails();
    }

    interface UserActions
    {
        Bundle saveInstanceState(@NonNull Bundle outState);

        void restoreInstanceState(@Nullable Bundle savedInstanceState);

        void resume();

        void pause();

        void onDestroy(boolean isChangingConfigurations);

        void backPressed();

        void clickOK();

        void clickMoreInformation();
    }
}
