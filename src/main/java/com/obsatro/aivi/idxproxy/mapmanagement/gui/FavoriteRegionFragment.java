/*
 * Shows a list of available packages under a fixed header row and passes a chosen package to the
 * view model as a download request. onCreateView builds the views and adapters, and
 * onActivityCreated must run after it: it fetches the view model, fills mListAdapter and
 * mExplanation, and subscribes to refresh signals. Taps on a whole row and clicks on a button
 * inside a row both resolve to a list position and end in clickedOnPackageAt. That method hands a
 * package to the view model's pressDownloadOn.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.gui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.FavoriteRegionFragmentViewModel;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateInstallPackageWrapper;
import com.obsatro.mydrive.gui.list.MapUpdateAdapterExtension;
import com.obsatro.mydrive.gui.list.MapUpdateRow;

import java.util.ArrayList;
import java.util.Iterator;

import nl.sylevia.commons.logging.Logger;

public class FavoriteRegionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView mExplanation;
    private MapUpdateAdapterExtension mListAdapter;
    private FavoriteRegionContract.Fragment.UserActions mUserActions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView =  inflater.inflate(R.layout.map_update_for_favorite_region_fragment, container, false);

        mExplanation = fragmentView.findViewById(R.id.tv_explanation);

        // Add header row above the list
        ListView headerList = fragmentView.findViewById(R.id.tt_map_update_list_header);
        // The header adapter gets null where the package list adapter gets this fragment; it only
        // ever holds the one title row added below.
        MapUpdateAdapterExtension headerAdapter = new MapUpdateAdapterExtension(getContext(), null);
        headerList.setAdapter(headerAdapter);
        headerAdapter.addRow(getString(R.string.tt_mobile_available_maps), true);
        headerAdapter.notifyDataSetChanged();

        ListView lvInstalledPackages = fragmentView.findViewById(R.id.tt_map_update_list);
        mListAdapter = new MapUpdateAdapterExtension(getContext(), this);
        lvInstalledPackages.setAdapter(mListAdapter);
        lvInstalledPackages.setOnItemClickListener(this);

        // The hosting activity must implement ActionBarController; if it does not, the cast fails
        // and is rethrown with a message naming the activity.
        try {
            ActionBarController actionBar = (ActionBarController) getActivity();
            actionBar.setTitle(getString(R.string.tt_mobile_title_mapupdate_add));
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement ActionBarController");
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to this fragment and also serves as the handler for download
        // presses, so mUserActions is set only from here on.
        FavoriteRegionFragmentViewModel viewModel = ViewModelProviders.of(this).get(FavoriteRegionFragmentViewModel.class);
        mUserActions = viewModel;

        updateList(viewModel.getAvailablePackages());
        setExplanation(viewModel.getFragmentExplanation());

        // Only a non-null true value triggers a redraw, and the adapter's existing rows are
        // redrawn without being rebuilt. The observer follows this fragment's lifecycle.
        viewModel.getUpdateList().observe(this, (v)->{
            if (v != null && v.booleanValue()) {
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces every row: each package becomes a wrapped row labelled with the pending string
     * rather than its version. An empty list leaves the adapter cleared; the argument must not be
     * null.
     */
    public void updateList(ArrayList<InstalledPackage> updateList) {
        mListAdapter.clear();
        if (!updateList.isEmpty()) {
            Iterator<InstalledPackage> updateIterator = updateList.iterator();
            while (updateIterator.hasNext()) {
                InstalledPackage availableUpdate = updateIterator.next();
                String availableUpdateVersionNumber = getString(R.string.tt_mobile_pending);
                mListAdapter.addRow(availableUpdateVersionNumber,
                        new MapUpdateInstallPackageWrapper(availableUpdate),
                        false);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Null or zero ids are ignored, which leaves the text the layout already had; any other id is
     * resolved as a string resource.
     */
    public void setExplanation(Integer explanationId) {
        if (explanationId != null && explanationId.intValue() != 0) {
            mExplanation.setText(getString(explanationId.intValue()));
        }
    }



    /**
     * A null item, or a row without a package wrapper such as the header, is ignored. A new
     * InstalledPackage built from the row's package is passed on, not the row's own instance.
     */
    private void clickedOnPackageAt(int position) {
        MapUpdateRow row = mListAdapter.getItem(position);

        if ((row != null) && (row.mInstalledPackageWrapper != null)) {
            InstalledPackage installedPackage = row.mInstalledPackageWrapper.getInstalledPackage();
            mUserActions.pressDownloadOn(new InstalledPackage(installedPackage));
        }
    }

    /*
     * Implementation of click handler.
     * The clicked view sits three levels below the list row; the row's
     * position in the list identifies the package.
     */
    @Override
    public void onClick(View v) {
        // This depends on the exact nesting of the row layout; a change in depth would climb to
        // the wrong view and break the ListView cast.
        View item = (View) v.getParent().getParent().getParent();
        ListView parent = (ListView) item.getParent();

        int position = parent.getPositionForView(item);

        clickedOnPackageAt(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d("onItemClick");
        clickedOnPackageAt(position);
    }
}
