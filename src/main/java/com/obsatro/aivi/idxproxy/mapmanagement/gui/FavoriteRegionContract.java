package com.obsatro.aivi.idxproxy.mapmanagement.gui;

import android.support.annotation.NonNull;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

/**
 * The FavoriteRegionContract is the application of MVP (Model-View-Presenter/Viewmodel) for
 * the user interface / fragments.
 * The classes should not know their presenters by name, but only by the contract.
 */
public interface FavoriteRegionContract {
    /**
     * Contract for the bar that opens the favorite region fragment. The presenter decides what a
     * press does and answers through ViewActions.
     */
    interface Bar {
        interface UserActions {
            /*
             * The "actor" who determines what should happen
             * when the user presses the FavoriteRegionBar.
             */
            void pressBar(@NonNull ViewActions viewActions);
        }

        interface ViewActions {
            /*
             * Show the FavoriteRegion Fragment inside the FragmentContainerView that is part of
             * this Bar. The given fragment should be a valid FavoriteRegion Fragment.
             */
            void showFavoriteRegionMapUpdateFragment(android.support.v4.app.Fragment fragment);
        }
    }

    /**
     * Contract for the package list. FavoriteRegionFragment gets its UserActions from
     * FavoriteRegionFragmentViewModel, not from a presenter class it knows by name.
     */
    interface Fragment {
        interface UserActions {
            /*
             * Called when the installedPackage's row download button is activated
             * by the user.
             */
            void pressDownloadOn(InstalledPackage installedPackage);
        }
    }
}
