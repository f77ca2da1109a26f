/*
 * Supplies the services screen with its single entry, a cloud account item, while the base class
 * builds and shows the list from it.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class TTServicesFragment extends TTServicesFragmentBase {

    private TTServicesListItem[] mItems;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The items must exist before the base view creation runs, because the base init calls
        // getItems and copying a null array would fail.
        mItems = new TTServicesListItem[]{new TTServicesTTCloudItem(getActivity())};
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    protected List<TTServicesListItem> getItems() {
        return ImmutableList.copyOf(mItems);
    }

}
