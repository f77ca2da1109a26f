/*
 * Carries a deferred map action (one ActionType plus a longitude, a latitude and an optional
 * address) to the fragment that will carry it out. The static helper builds the action and puts it
 * into a new argument Bundle under BUNDLE_KEY, alongside a true flag under BUNDLE_FORWARD_KEY, so
 * the receiving fragment can read both keys from its arguments. The class is Serializable so that
 * it can travel inside that Bundle.
 */
package com.obsatro.mydrive.commons.action;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;

public class PostponedAction implements Serializable {

    private static final long serialVersionUID = -297115440578406598L;

    public final static String BUNDLE_KEY = "POSTPONED_ACTION";

    public final static String BUNDLE_FORWARD_KEY = "POSTPONED_ACTION_WITH_BUNDLE";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public static enum ActionType {
        SEND_TO_DEVICE, PLAN_ROUTE, CLEAR_ROUTE, CLEAR_DESTINATION, ADD_HOME, ADD_WORK, ADD_FAVORITE, REMOVE_FAVORITE
    }

    private ActionType mActionType;
    private double mLongitude;
    private double mLatitude;
    private String address;

    /**
     * Coordinates are passed longitude first, then latitude, which is the reverse of the usual
     * latitude/longitude order.
     */
    public PostponedAction(ActionType actionType, double longitude, double latitude) {
        mActionType = actionType;
        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Overload for actions that need no position; it stores 0.0 for both coordinates.
     */
    public static void fillFragmentWithPostoponedAction(ActionType actionType, Fragment fragmentToDisplay) {
        fillFragmentWithPostoponedAction(actionType, fragmentToDisplay, 0.0d, 0.0d);
    }

    public static void fillFragmentWithPostoponedAction(ActionType actionType, Fragment fragmentToDisplay,
            double longitude, double Latitude) {
        PostponedAction postponedAction = new PostponedAction(actionType, longitude, Latitude);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PostponedAction.BUNDLE_KEY, postponedAction);
        bundle.putBoolean(PostponedAction.BUNDLE_FORWARD_KEY, true);
        // Replaces any arguments the fragment already had with this new Bundle.
        fragmentToDisplay.setArguments(bundle);

    }

    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(ActionType actionType) {
        mActionType = actionType;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

}
