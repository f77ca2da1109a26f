/*
 * Contract between a map screen and its presenter. ViewActions are what the presenter can ask the
 * map view to do: toggle the GPS location, draw or clear a route from a CalculateRouteResponse,
 * show progress and errors, update origin and destination labels, move the camera, and update the
 * chevron from coordinates and a heading. UserActions are the calls the view makes when the user
 * locates themselves or the car, focuses on the route, or sets the route origin and destination.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.location.Location;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

public interface MapFragmentContract
{
    interface ViewActions
    {
        void setShowGPSLocation(boolean show);

        void showRoute(final CalculateRouteResponse route);

        void clearRoute();

        void showTrafficInformationBar();

        void hideTrafficInformationBar();

        void showRoutePlanningProgress();

        void hideRoutePlanningProgress();

        void updateRouteOrigin(Coordinates coordinates, String label);

        void updateRouteDestination(Coordinates coordinates, String label);

        void updateShortcutButton(Coordinates coordinates, String label);

        void updateSendDestinationButtonsState();

        void getLocationAccessFromUser();

        void handleInitialPanningAndZooming();

        void animateToCurrentLocation();

        void animateToCarLocation();

        void animateToCurrentRoute();

        void setCurrentLocation(Location location);

        void setCurrentLocationProvider(String locationProvider);

        void updateChevron(Coordinates coordinates, float heading);

        void updateChevronAsInaccurate();

        void showRouteErrorMessage();
    }


    interface UserActions
    {
        void clickOnLocateMeButton();

        void clickOnLocateCarButton();

        void focusOnCurrentRoute();

        void setRoutePlannerOrigin(Coordinates coordinates, String label);

        /**
         * The destination also carries a RoutingQueryBuilder travel mode, while the origin takes
         * only coordinates and a label.
         */
        void setRoutePlannerDestination(Coordinates coordinates, String label, RoutingQueryBuilder.TravelMode mode);

        void sendResolvedDestinationAddress(Coordinates coordinates, String address);
    }
}
