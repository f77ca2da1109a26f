/*
 * Tells the user that a contact's address could not be used, and offers a button that opens the
 * search screen prefilled with that address. The caller's arguments supply the contact as the
 * "Contact" parcelable, plus string resource ids for the warning text and the button label. The
 * host activity must implement ActionBarController, which sets the title and performs the
 * navigation to search.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactThumbnail;

/**
 * Contact Wrong Address Screen indicates that the contact address is invalid and lets the user
 * search for it instead.
 */
public class ContactWrongAddressFragment extends TTFragment {

    public static final String PREVIOUS_FRAGMENT = "PreviousFragment";
    /**
     * Argument keys whose int values are string resource ids, passed straight to setText(int).
     */
    public static final String WRONG_ADDRESS_DESCRIPTION_ID_KEY = "WrongAddressDescriptionId";
    public static final String WRONG_ADDRESS_BUTTON_TEXT_ID_KEY = "WrongAddressButtonTextId";

    private ActionBarController mActionBarController;
    private Contact mContact;
    private Button mSearchButton;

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
            // Any host that does not implement ActionBarController makes attach fail with the
            // activity's description in the message.
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContact = getArguments().getParcelable("Contact");
        // Requires the "Contact" argument; an absent display name gives an empty title.
        mActionBarController.setTitle(mContact.getDisplayName().isPresent() ? mContact.getDisplayName().get() : "");
        final View fragmentView = inflater.inflate(R.layout.contact_wrong_address_fragment, container, false);
        final ImageView imageView = (ImageView) fragmentView.findViewById(R.id.iv_contact_wrong_icon);
        mSearchButton = (Button) fragmentView.findViewById(R.id.btn_contact_wrong_search);
        mSearchButton.setOnClickListener(new OnSearchButtonClickListener());
        // A missing key makes getInt return 0, which is not a valid string resource, so callers
        // must always set both ids.
        mSearchButton.setText(getArguments().getInt(WRONG_ADDRESS_BUTTON_TEXT_ID_KEY));

        final TextView textView = (TextView) fragmentView.findViewById(R.id.tv_wrong_address_warning);
        textView.setText(getArguments().getInt(WRONG_ADDRESS_DESCRIPTION_ID_KEY));

        // The photo URI itself is made circular; a contact without a photo gets the placeholder
        // icon.
        if (mContact.getPhotoUri().isPresent()) {
            final Uri uri = mContact.getPhotoUri().get();
            final Drawable thumbnail = ContactThumbnail.circleDrawable(getActivity(), uri);
            imageView.setImageDrawable(thumbnail);
        } else {
            imageView.setImageResource(R.drawable.ic_nocontact_list);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on resume so the contact's name is shown again when the user comes back to this
        // screen.
        mActionBarController.setTitle(mContact.getDisplayName().or(""));
    }

    /**
     * Builds a ContactBundle from the contact and its first address, and hands it to the search
     * screen.
     */
    private class OnSearchButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Only the first address is used. The contact must hold at least one address, because
            // get(0) throws on an empty list.
            final ContactAddress address = mContact.getAddresses().get(0);
            // orNull turns an absent display name or thumbnail into null, and the formatted
            // address fills both of the last two parameters.
            final ContactBundle contactBundle = new ContactBundle(
                    mContact.getId(),
                    address.getId(),
                    mContact.getDisplayName().orNull(),
                    mContact.getThumbnailUri().orNull(),
                    address.formatAddress(),
                    address.formatAddress());

            final Bundle bundle = new Bundle();
            // The search screen receives the contact bundle plus a search phrase. When
            // displayAddress is absent, the phrase is null.
            bundle.putParcelable("BUNDLE-CONTACT-KEY", contactBundle);
            bundle.putString("search_bar_phrase", contactBundle.displayAddress.orNull());

            mActionBarController.goToSearchScreen(bundle);
        }
    }
}
