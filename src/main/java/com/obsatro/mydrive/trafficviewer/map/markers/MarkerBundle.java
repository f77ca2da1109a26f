/*
 * A marker snapshot that can be put into a Bundle through getParcelable and later rebuilt as a
 * live GenericPointMarker bound to a view model, user actions and callback.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.os.Parcelable;

import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;

public interface MarkerBundle {
    String BUNDLE_KEY = "GP-MARKER-KEY";

    GenericPointMarker toGenericPointMarker(MapViewModel mapViewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, MarkerCallback markerCallback);

    Parcelable getParcelable();
}
