/*
 * Geocodes an imported location's query while showing a progress indicator, then routes the user
 * based on the result. newInstance stores the bundle in the arguments, onCreateView restores it,
 * and the base class searches on resume with getAddressToSearch. A single match goes to the home
 * screen, centred on the address or on the imported coordinates. With zero or many matches the
 * user goes to the home screen when coordinates exist, and to the search screen otherwise.
 */
package com.obsatro.mydrive.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

public class ImportedLocationProgressIndicatorFragment extends NKWRequestIndicatorFragmentBase {
    private ImportedLocationBundle mImportedLocation;

    /**
     * The same key is read back in onCreateView and reused when forwarding to the search screen.
     */
    public static ImportedLocationProgressIndicatorFragment newInstance(ImportedLocationBundle importedLocation) {
        Bundle args = new Bundle();
        args.putParcelable("BUNDLE-IMPORTED-LOCATION-KEY", importedLocation);
        ImportedLocationProgressIndicatorFragment fragment = new ImportedLocationProgressIndicatorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call returns null but creates the view model and animation that onResume
        // relies on, so it must stay.
        super.onCreateView(inflater, container, savedInstanceState);

        // This must run in onCreateView, before onResume triggers performSearch, which reads
        // mImportedLocation through getAddressToSearch.
        mImportedLocation = getArguments().getParcelable("BUNDLE-IMPORTED-LOCATION-KEY");
        View rootView = inflater.inflate(R.layout.nkw_request_indicator_fragment, container, false);
        View progressBar = rootView.findViewById(R.id.iv_progress_msg);
        progressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    protected NKWResultCallback getNKWResultCallback() {
        return mNKWResultCallback;
    }

    @Override
    protected String getTitle() {
        // An empty title is passed to the action bar controller on resume.
        return "";
    }

    @Override
    protected String getAddressToSearch() {
        // A missing query becomes an empty search string instead of null.
        return mImportedLocation.mQuery.or("");
    }

    /**
     * Receives the match count dispatched by the base class. Every branch ends by navigating away
     * through mActionBarController.
     */
    private final NKWResultCallback mNKWResultCallback = new NKWResultCallback() {
        @Override
        public void onOneResult(Address address) {
            Coordinates coordinates = new Coordinates(
                    address.getGeometry().getCenter().getLatitude(),
                    address.getGeometry().getCenter().getLongitude());
            // This is null when the import carried no coordinates, and that makes
            // isPositioningOnAddress return true.
            Coordinates coordinatesFromImportRequest = pickCoordinates(mImportedLocation);

            Bundle extras = new Bundle();
            // The geocoded address is used when it lies near the imported coordinates, or when
            // there are none. Otherwise the imported coordinates win, and no address object is
            // passed.
            if (isPositioningOnAddress(coordinates, coordinatesFromImportRequest)) {
                extras.putSerializable("initial.center.location", coordinates);
                extras.putSerializable("initial.center.location.address", address);
            } else {
                extras.putSerializable("initial.center.location", coordinatesFromImportRequest);
            }
            // The label may be null when the import had none.
            extras.putString("initial.center.location.label",
                    mImportedLocation.mLabel.orNull());
            mActionBarController.goToHomeScreen(extras);
        }

        @Override
        public void onZeroResult() {
            handleResults();
        }

        @Override
        public void onManyResults() {
            handleResults();
        }

        // Zero and many results are handled the same way: coordinates alone are enough to centre
        // the home screen. Without coordinates, the query and the full bundle go to the search
        // screen.
        private void handleResults() {
            Bundle bundle = new Bundle();
            if (mImportedLocation.containCoordinates()) {
                bundle.putSerializable("initial.center.location",
                        pickCoordinates(mImportedLocation));
                bundle.putString("initial.center.location.label",
                        mImportedLocation.mLabel.orNull());
                mActionBarController.goToHomeScreen(bundle);
            } else {
                bundle.putString("search_bar_phrase", mImportedLocation.mQuery.orNull());
                bundle.putParcelable("BUNDLE-IMPORTED-LOCATION-KEY", mImportedLocation);
                mActionBarController.goToSearchScreen(bundle);
            }
        }
    };

    /**
     * Distance starts at 0.0, so null location coordinates always count as on the address.
     * Otherwise the result is true when MapUtils.getDistance returns less than 100.0 in its units;
     * 99.9 passes and 100.0 does not.
     */
    private static boolean isPositioningOnAddress(
            Coordinates addressCoordinates,
            Coordinates locationCoordinates) {
        double distance = 0.0;
        if (locationCoordinates != null) {
            distance = MapUtils.getDistance(
                    addressCoordinates.getLat(), addressCoordinates.getLon(),
                    locationCoordinates.getLat(), locationCoordinates.getLon());
        }

        return distance < 100.0;
    }

    /**
     * containCoordinates guards the get() calls on the latitude and longitude optionals.
     */
    private static Coordinates pickCoordinates(ImportedLocationBundle importLocationBundle) {
        return importLocationBundle.containCoordinates()
                ? new Coordinates(importLocationBundle.mLatitude.get(), importLocationBundle.mLongitude.get())
                : null;
    }
}
