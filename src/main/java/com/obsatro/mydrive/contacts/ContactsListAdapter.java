/*
 * Backs a ListView of contacts, showing each contact's name, a thumbnail or a placeholder icon,
 * and an address line. The text of the address line depends on how many addresses the contact has.
 * setData swaps the whole list and triggers a redraw. getView inflates or recycles a row, reuses a
 * cached ViewHolder, and binds the row using the view type computed from the address count.
 */
package com.obsatro.mydrive.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.commons.contact.ContactThumbnail;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

    /**
     * View-type codes returned by getItemViewType and checked in ViewHolder.bind to choose the
     * text of the address line.
     */
    public static final int CONTACT_NO_ADDRESS = 0;
    public static final int CONTACT_SINGLE_ADDRESS = 1;
    public static final int CONTACT_MULTIPLE_ADDRESSES = 2;

    private final Context mContext;
    /**
     * The list starts empty, so getCount returns 0 until setData is called.
     */
    private List<Contact> mData = new ArrayList<>();

    public ContactsListAdapter(final Context context) {
        mContext = context;
    }

    /**
     * The caller's list is stored by reference, so later changes to it show up only after another
     * notifyDataSetChanged.
     */
    public void setData(final List<Contact> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Contact getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so one is inflated and its ViewHolder
        // is stored as the view's tag. Recycled rows read the holder back from the tag instead of
        // calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.bind(mData.get(position), getItemViewType(position));

        return convertView;
    }

    @Override
    public int getItemViewType(final int position) {
        final int viewType;

        final Contact contact = mData.get(position);
        final int addressesNum = contact.getAddresses().size();
        // Maps the address count to a view type; for example, 0 gives CONTACT_NO_ADDRESS, 1 gives
        // CONTACT_SINGLE_ADDRESS, and 3 gives CONTACT_MULTIPLE_ADDRESSES.
        if (addressesNum == 0) {
            viewType = CONTACT_NO_ADDRESS;
        } else if (addressesNum == 1) {
            viewType = CONTACT_SINGLE_ADDRESS;
        } else {
            viewType = CONTACT_MULTIPLE_ADDRESSES;
        }

        return viewType;
    }

    /**
     * Caches the row's child views so each bind only sets their content.
     */
    private static final class ViewHolder {
        private final ImageView mContactIconView;
        private final TextView mContactNameView;
        private final TextView mContactAddressView;
        private final TextView mContactDistanceView;

        public ViewHolder(final View view) {
            mContactIconView = (ImageView) view.findViewById(R.id.iv_contact_icon);
            mContactNameView = (TextView) view.findViewById(R.id.tv_contact_name);
            mContactAddressView = (TextView) view.findViewById(R.id.tv_contact_address);
            mContactDistanceView = (TextView) view.findViewById(R.id.tv_contact_distance);
        }

        public void bind(final Contact contact, final int itemViewType) {
            if (contact.getDisplayName().isPresent()) {
                mContactNameView.setText(contact.getDisplayName().get());
            } else {
                // The name is cleared explicitly because a recycled row still shows the previous
                // contact's name.
                mContactNameView.setText("");
            }
            if (contact.getThumbnailUri().isPresent()) {
                final Uri uri = contact.getThumbnailUri().get();
                final Drawable thumbnail = ContactThumbnail.circleDrawable(mContactIconView.getContext(), uri);
                mContactIconView.setImageDrawable(thumbnail);
            } else {
                // The placeholder replaces any thumbnail left over from a recycled row.
                mContactIconView.setImageResource(R.drawable.ic_nocontact_list);
            }

            final List<ContactAddress> addresses = contact.getAddresses();

            if (itemViewType == CONTACT_NO_ADDRESS) {
                mContactAddressView.setText(
                        mContactAddressView.getContext().getString(R.string.tt_mobile_contact_no_address));
            } else if (itemViewType == CONTACT_MULTIPLE_ADDRESSES) {
                mContactAddressView.setText(
                        mContactAddressView.getContext().getString(R.string.tt_mobile_contact_multiple_addresses));
            } else {
                // Reached only for CONTACT_SINGLE_ADDRESS, so index 0 is the contact's only
                // address. The multiple-address case shows a fixed string instead of choosing one
                // address.
                mContactAddressView.setText(addresses.get(0).formatAddressWithCountry());
            }
        }

    }
}
