/*
 * Shows the services screen as a list whose rows are views supplied by the items themselves, and
 * runs an item's action when its row is tapped. onAttach requires the host activity to be an
 * ActionBarController. onCreateView inflates the layout and then init fills an adapter from the
 * subclass's getItems and sets the action bar title. The adapter keeps the item objects, so a
 * tapped position maps straight back to the item that drew it.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.tomtomservices.R;

import java.util.List;

public abstract class TTServicesFragmentBase extends TTFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = TTServicesFragmentBase.class.getSimpleName();

    private static final int PAGE_TITLE_RES = R.string.tt_mobile_title_tomtom_services;

    protected ActionBarController mActionBarController;

    private ListView mServicesList;

    private ArrayAdapter<TTServicesListItem> mServicesAdapter;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Casting on attach fails early with a clearer message when the host lacks the
            // controller interface that setTitle relies on later.
            this.mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    private void init(final View view) {
        this.mServicesList = (ListView) view.findViewById(R.id.services_list);
        this.mServicesList.setOnItemClickListener(this);
        // Resource id 0 is never inflated, since getView is overridden to return each item's own
        // view instead.
        this.mServicesAdapter = new ArrayAdapter<TTServicesListItem>(this.getActivity(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position).getView();
            };

        };
        List<TTServicesListItem> items = getItems();
        for (TTServicesListItem item : items) {
            this.mServicesAdapter.add(item);
        }
        this.mServicesList.setAdapter(this.mServicesAdapter);
        this.mServicesAdapter.notifyDataSetChanged();
        // The activity receives two titles in this order: the page title through the controller
        // kept in onAttach, then a second string directly.
        this.setTitle(PAGE_TITLE_RES);
        ((ActionBarController) getActivity()).setTitle(this.getResources().getString(R.string.tt_mobile_title_navcloud));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.fragment_ttservices, container, false);
        this.init(fragmentView);
        return fragmentView;
    }

    protected abstract List<TTServicesListItem> getItems();

    private void setTitle(final int id) {
        this.mActionBarController.setTitle(this.getResources().getString(id));
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Position indexes the adapter, which holds the items in the order getItems returned them.
        this.mServicesAdapter.getItem(position).performAction();
    }

}
