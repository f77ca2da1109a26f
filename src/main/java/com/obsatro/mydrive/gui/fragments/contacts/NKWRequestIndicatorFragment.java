/*
 * Shows a contact's photo while its first address is searched, then routes on how many places were
 * found. newInstance packs the contact into the arguments, onCreateView unpacks it into mContact,
 * and the overrides give the base class the title, the address text and the result callback. One
 * result becomes a ContactBundle handed to the home screen; zero or several results open
 * ContactWrongAddressFragment with matching texts.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactThumbnail;
import com.obsatro.mydrive.gui.fragments.NKWRequestIndicatorFragmentBase;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

public class NKWRequestIndicatorFragment extends NKWRequestIndicatorFragmentBase {

    private Contact mContact;

    public static NKWRequestIndicatorFragment newInstance(Contact contact) {
        Bundle args = new Bundle();
        // The contact is stored under its class's simple name, the key onCreateView reads back.
        args.putParcelable(Contact.class.getSimpleName(), contact);
        NKWRequestIndicatorFragment fragment = new NKWRequestIndicatorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view the base class returns is discarded; this fragment's own layout is what gets
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);

        // mContact is set only here, so getTitle, getAddressToSearch and the callback need
        // onCreateView to have run first.
        mContact = getArguments().getParcelable(Contact.class.getSimpleName());

        View fragmentView = inflater.inflate(R.layout.nkw_request_indicator_fragment, container, false);

        final ImageView contactIcon = (ImageView) fragmentView.findViewById(R.id.iv_contact_icon);
        contactIcon.setVisibility(View.VISIBLE);

        // Without a photo a placeholder icon is shown instead.
        if (mContact.getPhotoUri().isPresent()) {
            Uri photoUri = mContact.getPhotoUri().get();
            Drawable drawable = ContactThumbnail.circleDrawable(getActivity(), photoUri);
            contactIcon.setImageDrawable(drawable);
        } else {
            contactIcon.setImageResource(R.drawable.ic_nocontact_list);
        }

        return fragmentView;
    }

    @Override
    protected NKWResultCallback getNKWResultCallback() {
        return mNKWResultCallback;
    }

    @Override
    protected String getTitle() {
        return mContact.getDisplayName().or("");
    }

    @Override
    protected String getAddressToSearch() {
        // Only the first address is searched, so the contact must have at least one.
        return mContact.getAddresses().get(0).formatAddress();
    }

    @Override
    protected void performSearch() {
        // Every search from this screen uses SearchType.All.
        SearchQueryBuilder.SearchType searchType = SearchQueryBuilder.SearchType.All;
        getViewModel().performSearch(getAddressToSearch(), searchType);
    }

    /**
     * Created with the fragment and handed to the base class through getNKWResultCallback.
     */
    private final NKWResultCallback mNKWResultCallback = new NKWResultCallback() {

        @Override
        public void onOneResult(Address address) {
            Bundle args = new Bundle();

            // The point passed on is the centre of the found place's geometry.
            double geometryCenterLatitude = address.getGeometry().getCenter().getLatitude();
            double geometryCenterLongitude = address.getGeometry().getCenter().getLongitude();

            // Combines the contact's ids, name and thumbnail with the found address and point; a
            // missing name or thumbnail is passed as null.
            ContactBundle contactBundle = new ContactBundle(
                    mContact.getId(),
                    mContact.getAddresses().get(0).getId(), // uses the first address
                    mContact.getDisplayName().orNull(),
                    mContact.getThumbnailUri().orNull(),
                    address.getStandardAddressForSearchResultWithName(mContact.getDisplayName().orNull()),
                    address.getFormattedAddress(),
                    geometryCenterLatitude,
                    geometryCenterLongitude);
            // The home screen receives the bundle under this key.
            args.putParcelable("BUNDLE-CONTACT-KEY", contactBundle);

            mActionBarController.goToHomeScreen(args);
        }

        @Override
        public void onZeroResult() {
            showContactWrongAddressFragment(
                    R.string.tt_mobile_contact_wrong_address_description,
                    R.string.tt_mobile_contact_wrong_address_search);
        }

        @Override
        public void onManyResults() {
            showContactWrongAddressFragment(
                    R.string.tt_mobile_contact_wrong_address_multiple_description,
                    R.string.tt_mobile_select_button);
        }

        // Passes the contact, ContactsFragment's class name as the previous screen, and the
        // description and button string ids, so the same fragment serves both the zero and the
        // many case.
        private void showContactWrongAddressFragment(int desriptionId, int buttonTextId) {
            Bundle args = new Bundle();
            ContactWrongAddressFragment contactWrongFragment = new ContactWrongAddressFragment();

            args.putParcelable(Contact.class.getSimpleName(), mContact);
            args.putString("PreviousFragment", ContactsFragment.class.getName());
            args.putInt("WrongAddressDescriptionId", desriptionId);
            args.putInt("WrongAddressButtonTextId", buttonTextId);
            contactWrongFragment.setArguments(args);

            mActionBarController.replaceFragment(contactWrongFragment);
        }
    };
}
