/*
 * Declares the main map screen's view-presenter contract: ViewActions is what the presenter can
 * make the screen show or do (location prompts, clearing the destination, route planner fields and
 * visibility, the IDX mismatch error, leaving the app), and UserActions is what the screen reports
 * back, including origin and destination choices and a request to authenticate again.
 */
package com.obsatro.mydrive.gui.presenters;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

public interface MainActivityContract
{
    interface ViewActions
    {
        void showWaitingForLocationToast();
        void getLocationAccessFromUser();
        void clearDestination();

        void goBackOutOfApplication();
        void goBackToMap();

        void showIDXMismatchErrorScreen();

        void fillRoutePlannerOriginTextView(String name);
        void fillRoutePlannerDestinationTextView(String name);

        void showRoutePlanner();
        void hideRoutePlanner();
    }

    interface UserActions
    {
        void clickOnCurrentLocation();

        void planRoute();

        void showRoutePlanner();
        void hideRoutePlanner();

        void setRoutePlannerOrigin(Coordinates coordinates, String name);
        void setRoutePlannerDestination(Coordinates coordinates, String name,
                RoutingQueryBuilder.TravelMode travelMode);

        void requestAuthentication();
    }
}
