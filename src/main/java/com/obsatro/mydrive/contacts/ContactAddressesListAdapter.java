/*
 * Feeds a list of ContactAddress objects to an Android list view. Count, items and ids come from
 * the current list, and each row's single TextView shows formatAddressWithCountry().
 */
package com.obsatro.mydrive.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.contact.ContactAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of one contact, each row showing the address with its country.
 */
public class ContactAddressesListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<ContactAddress> mData = new ArrayList<>();

    public ContactAddressesListAdapter(final Context context) {
        mContext = context;
    }

    /**
     * The list is kept by reference, not copied, so the caller's later edits show only after
     * another notifyDataSetChanged. data must not be null, since getCount calls size() on it.
     */
    public void setData(final List<ContactAddress> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ContactAddress getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Row ids are the addresses' own ids, not their positions.
        return mData.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused as it is, and only a missing one is inflated. attachToRoot is
        // false because the list view attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_address_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_contact_address)).setText(
                mData.get(position).formatAddressWithCountry());
        return convertView;
    }
}
