/*
 * Shows one contact's picture and a list of its addresses. Tapping an address opens a request
 * screen for a contact limited to that single address. The contact is read from the "Contact"
 * parcelable argument in onCreateView. The hosting activity must implement ActionBarController,
 * which is checked in onAttach and supplies both the title and the fragment replacement.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.commons.contact.ContactThumbnail;
import com.obsatro.mydrive.contacts.ContactAddressesListAdapter;

/**
 * Multiple Contacts Fragment, the Contact model in this fragment should contain a list of multiple addresses.
 */
public class ContactMultipleFragment extends TTFragment {
    /**
     * Holds the address list, and the click listener reads the tapped address back from it by
     * position.
     */
    private ContactAddressesListAdapter mAdapter;
    private Contact mContact;
    private ActionBarController mActionBarController;

    /**
     * Called when a fragment is first attached to its context.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity the Activity that implements ActionBarController
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails as soon as the fragment is attached, rethrowing with the activity's
            // description so the cause is clear.
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Precondition: getArguments() must be non-null and must hold a Contact parcelable under
        // the key "Contact".
        mContact = getArguments().getParcelable("Contact");
        // When the contact has no display name, the title becomes the empty string.
        mActionBarController.setTitle(mContact.getDisplayName().or(""));
        final View fragmentView = inflater.inflate(R.layout.contact_multiple_fragment, container, false);
        final ImageView imageView = (ImageView) fragmentView.findViewById(R.id.iv_contact_multiple_icon);

        final ListView listView = (ListView) fragmentView.findViewById(R.id.lv_contact_multiple_addresses);
        mAdapter = new ContactAddressesListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        // The adapter is attached first and then filled, so the list shows every address of the
        // contact.
        mAdapter.setData(mContact.getAddresses());
        listView.setOnItemClickListener(mOnItemClickListener);

        // When a photo is present, the thumbnail URI is drawn as a circular drawable; otherwise a
        // placeholder icon is shown.
        if (mContact.getPhotoUri().isPresent()) {
            final Uri uri = mContact.getThumbnailUri().get();
            final Drawable thumbnail = ContactThumbnail.circleDrawable(getActivity(), uri);
            imageView.setImageDrawable(thumbnail);
        } else {
            imageView.setImageResource(R.drawable.ic_nocontact_list);
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so that after returning to this screen the title is the
        // contact's name again.
        mActionBarController.setTitle(mContact.getDisplayName().or(""));
    }

    // each list item represents a specific address; clicking it shows the NKWRequest for that single address.
    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view,
                                        final int position, final long id) {
                    // A new Contact built from mContact is cut down to the tapped address. For
                    // example, tapping position 1 of three addresses yields a contact holding only
                    // the second address.
                    final Contact contact = new Contact(mContact);
                    contact.getAddresses().clear();
                    contact.addAddress(mAdapter.getItem(position));

                    final NKWRequestIndicatorFragment fragment = NKWRequestIndicatorFragment.newInstance(contact);
                    mActionBarController.replaceFragment(fragment);
                }
            };
}
