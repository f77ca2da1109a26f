/*
 * Lists every kind of map marker with its drawable resource, a priority number and one of two
 * shared offsets, and fills a GenericPointMarker's balloon with actions chosen by the type.
 * setupBalloonActions dispatches on the constant to a private static helper. Each helper calls
 * addAction with a BalloonAction and a MAIN or EXTRA slot, and may also call the marker's own
 * home, work and favourite helpers. Several helpers consult isLoggedIn, and the route-end helper
 * also consults isNavCloudDestination, so the action set depends on the marker's state at call
 * time. The only state held is the constants' final fields.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;

import static com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction.ActionType.EXTRA;
import static com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction.ActionType.MAIN;
import static com.obsatro.mydrive.trafficviewer.map.markers.MarkerOffset.MARKER_OFFSET_CENTER;
import static com.obsatro.mydrive.trafficviewer.map.markers.MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM;

/**
 * The types of markers used in the application to visually denote positions on the map.
 * <p/>
 * Each POI can have only one marker type, and there is a predefined priority between them to
 * resolve priority conflicts between them.
 */
@SuppressWarnings({"TypeMayBeWeakened", "OverlyCoupledClass", "PublicInnerClass"})
public enum MarkerType
{
    // Priorities run from 0 (CHEVRON) to 10 (SELECTED, IMPORTED) and are not unique: FAVORITE,
    // WORK, HOME and LKCP all use 4, and CONTACT, CONTACT_EDITABLE and ROUTE_END all use 1, so any
    // conflict rule has to cope with equal values. SELECTED, CONTACT and CONTACT_EDITABLE share
    // one drawable, and only ROUTE_END, ROUTE_START and CHEVRON use the centre offset.
    SEARCH_RESULT(R.drawable.ic_map_marker_poi, 3, MARKER_OFFSET_CENTER_BOTTOM),
    NAV_CLOUD_DESTINATION(R.drawable.ic_active_destination, 2, MARKER_OFFSET_CENTER_BOTTOM),
    ROUTE_END(R.drawable.ic_map_route_destination, 1, MARKER_OFFSET_CENTER),
    FAVORITE(R.drawable.ic_map_fav_default, 4, MARKER_OFFSET_CENTER_BOTTOM),
    WORK(R.drawable.ic_map_work_default, 4, MARKER_OFFSET_CENTER_BOTTOM),
    HOME(R.drawable.ic_map_home_default, 4, MARKER_OFFSET_CENTER_BOTTOM),
    LKCP(R.drawable.ic_map_car_default, 4, MARKER_OFFSET_CENTER_BOTTOM),
    SELECTED(R.drawable.graphic_map_selected_point, 10, MARKER_OFFSET_CENTER_BOTTOM),
    ROUTE_START(R.drawable.ic_map_route_start, 2, MARKER_OFFSET_CENTER),
    CHEVRON(R.drawable.ic_chevron, 0, MARKER_OFFSET_CENTER),
    CONTACT(R.drawable.graphic_map_selected_point, 1, MARKER_OFFSET_CENTER_BOTTOM),
    CONTACT_EDITABLE(R.drawable.graphic_map_selected_point, 1, MARKER_OFFSET_CENTER_BOTTOM),
    IMPORTED(R.drawable.ic_search_mapflag_default, 10, MARKER_OFFSET_CENTER_BOTTOM);


    // Only stored and returned here; how markers are compared by it is decided by the callers.
    private final int mPriority;

    private final int mResourceId;

    // Taken from MarkerOffset.getValue, so every type with the same offset holds the very same
    // PointDouble instance as that offset constant.
    private final SDKUtils.PointDouble offset;


    MarkerType(final int resourceId, final int priority, final MarkerOffset markerOffset)
    {
        this.mPriority = priority;
        this.mResourceId = resourceId;
        offset = markerOffset.getValue();
    }


    public int getResourceId()
    {
        return mResourceId;
    }


    public int getPriority()
    {
        return mPriority;
    }


    public SDKUtils.PointDouble getOffset()
    {
        return offset;
    }


    // Only adds actions to the given marker and clears nothing first, so calling it twice on one
    // marker runs every add call twice.
    public void setupBalloonActions(GenericPointMarker pointMarker)
    {
        switch (this) {
            case ROUTE_START:
                setupRouteBeginBalloonActions(pointMarker);
                break;

            case ROUTE_END:
                setupRouteEndBalloonActions(pointMarker);
                break;

            case NAV_CLOUD_DESTINATION:
                setupNavCloudDestinationBalloonActions(pointMarker);
                break;

            // SEARCH_RESULT, SELECTED and IMPORTED all go through the same selected-point setup.
            case SEARCH_RESULT:
                setupSelectedPointBalloonActions(pointMarker);
                break;

            case FAVORITE:
                setupFavoriteBalloonActions(pointMarker);
                break;

            // HOME and WORK reuse the favourite setup unchanged.
            case HOME:
                setupHomeBalloonActions(pointMarker);
                break;

            case WORK:
                setupWorkBalloonActions(pointMarker);
                break;

            case LKCP:
                setupLKCPBalloonActions(pointMarker);
                break;

            case SELECTED:
                setupSelectedPointBalloonActions(pointMarker);
                break;

            case CHEVRON:
                setupChevronBalloonActions(pointMarker);
                break;

            case CONTACT:
                setupContactBalloonActions(pointMarker);
                break;

            case CONTACT_EDITABLE:
                setupContactEditableBalloonActions(pointMarker);
                break;

            case IMPORTED:
                setupSelectedPointBalloonActions(pointMarker);
                break;


            // No current constant reaches this branch; a constant added later without its own case
            // gets no actions at all.
            default:
                break;
        }
    }


    // Example: for a logged-out user this adds SHARE_DESTINATION (EXTRA), PLAN_ROUTE (MAIN),
    // SEND_TO_DEVICE (MAIN), both favourite helpers and SET_AS_ROUTE_START (EXTRA). When the user
    // is logged in, the home and work actions are added right after PLAN_ROUTE.
    private static void setupSelectedPointBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, MAIN);

        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, MAIN);
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
    }


    private static void setupHomeBalloonActions(final GenericPointMarker pointMarker)
    {
        setupFavoriteBalloonActions(pointMarker);
    }


    private static void setupWorkBalloonActions(final GenericPointMarker pointMarker)
    {
        setupFavoriteBalloonActions(pointMarker);
    }


    // Same sequence as the selected-point setup, except that addFavoriteAction is never called
    // here; only addRemoveFavoriteAction is.
    private static void setupFavoriteBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, MAIN);

        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, MAIN);
        pointMarker.addRemoveFavoriteAction();
        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
    }


    // Never checks login and adds no home, work or favourite actions; PLAN_PEDESTRIAN is its only
    // MAIN action.
    private static void setupLKCPBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.CLEAR_LKCP, EXTRA);
        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_PEDESTRIAN, MAIN);
    }


    // Adds no PLAN_ROUTE. The MAIN action is CLEAR_DESTINATION for a nav-cloud destination and
    // SEND_TO_DEVICE otherwise.
    private static void setupRouteEndBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);

        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        if (pointMarker.isNavCloudDestination()) {
            // removeAction runs before addAction, so any earlier CLEAR_DESTINATION entry is
            // dropped before the MAIN one is added.
            pointMarker.removeAction(BalloonAction.CLEAR_DESTINATION);
            pointMarker.addAction(BalloonAction.CLEAR_DESTINATION, MAIN);
        }
        else {
            pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, MAIN);
        }

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }


    // Makes no addAction calls. It adds only home and work when logged in, plus the two favourite
    // helpers.
    private static void setupRouteBeginBalloonActions(final GenericPointMarker pointMarker)
    {
        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }


    // Unlike the route-end setup, CLEAR_DESTINATION goes in the EXTRA slot here and PLAN_ROUTE is
    // MAIN; SEND_TO_DEVICE and SET_AS_ROUTE_START are not added.
    private static void setupNavCloudDestinationBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, MAIN);

        pointMarker.addAction(BalloonAction.CLEAR_DESTINATION, EXTRA);

        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }


    // Offers neither PLAN_ROUTE nor SEND_TO_DEVICE, but still allows SET_AS_ROUTE_START.
    private static void setupChevronBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);

        if (pointMarker.isLoggedIn()) {
            pointMarker.addHomeAction();
            pointMarker.addWorkAction();
        }

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
    }


    // Never checks isLoggedIn, so home and work actions are not added for contacts whether or not
    // the user is logged in.
    private static void setupContactBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, MAIN);

        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, MAIN);

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();

        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
    }

    // Differs from the contact setup by adding UPDATE_ADDRESS as MAIN and moving PLAN_ROUTE to the
    // EXTRA slot.
    private static void setupContactEditableBalloonActions(final GenericPointMarker pointMarker)
    {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, EXTRA);
        pointMarker.addAction(BalloonAction.UPDATE_ADDRESS, MAIN);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, EXTRA);
        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, MAIN);

        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();

        pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, EXTRA);
    }

}
