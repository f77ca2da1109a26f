/*
 * A contact marker whose address update asks the user to confirm first. On confirmation it builds
 * a ContactAddress from the search Address and writes it back through the view model for the
 * bundle's addressId. After that it asks mapControl to reset the marker. When a favorite is added,
 * the search Address is passed along with the contact bundle.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;

import org.apache.commons.lang3.StringUtils;

public class ContactEditablePointMarker extends ContactPointMarker {

    /**
     * This is the search result the contact address is built from; buildContactAddress
     * dereferences it, so it must not be null.
     */
    private Address mNkwAddress;

    public ContactEditablePointMarker(Coordinates coord, MapViewModel viewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, Uri thumbnailUri,  MarkerCallback callback, Address address) {
        super(coord, viewModel, mapFragmentContractUserActions, thumbnailUri, callback, MarkerType.CONTACT_EDITABLE);
        mNkwAddress = address;
    }

    @Override
    public void executeUpdateAddress() {
        // Nothing is written here; the update runs only from the dialog's positive button.
        showWarningDialog();
    }

    private ContactAddress buildContactAddress() {
        final ContactAddress contactAddress = new ContactAddress();

        final String nkwFormatedAddress = mNkwAddress.getFormattedAddress();

        // A null house number becomes an empty string, so the street setter never gets null.
        final String houseNumber = mNkwAddress.getHouseNumber() == null ? "" : mNkwAddress.getHouseNumber();
        String street;

        // For a Poi the street always comes from the formatted address, even if a street field is
        // present. For example, "Main St 5, 1000 Town" gives "Main St 5", and a string with no
        // comma is used whole.
        if (mNkwAddress instanceof Poi) {
            if (TextUtils.isEmpty(nkwFormatedAddress)) {
                street = "";
            } else {
                street = nkwFormatedAddress.split(",")[0];
            }
        } else {
            // Other addresses use their street field, and the first comma part of the formatted
            // address is the fallback when that field is empty.
            street = mNkwAddress.getStreet();
            if (TextUtils.isEmpty(street)) {
                if (TextUtils.isEmpty(nkwFormatedAddress)) {
                    street = "";
                } else {
                    street = nkwFormatedAddress.split(",")[0];
                }
            }
        }

        String postCodes;
        // Postcodes, and places below, are joined with ", ", so ["1011","1012"] becomes "1011,
        // 1012"; null or empty lists become "".
        if (mNkwAddress.getPostcodes() != null && !mNkwAddress.getPostcodes().isEmpty()) {
            postCodes = StringUtils.join(mNkwAddress.getPostcodes(), ", ");
        } else {
            postCodes = "";
        }

        String places;
        if (mNkwAddress.getPlaces() != null && !mNkwAddress.getPlaces().isEmpty()) {
            places = StringUtils.join(mNkwAddress.getPlaces(), ", ");
        } else {
            places = "";
        }

        // mContactBundle must already be set through setContactBundle, or this line fails when the
        // user confirms.
        contactAddress.setId(mContactBundle.addressId);
        contactAddress.setStreet(street, houseNumber, nkwFormatedAddress);
        contactAddress.setPostCode(postCodes);
        contactAddress.setCity(places);
        // The country name is looked up from the ISO 3166 alpha-3 code of the search result.
        contactAddress.setCountry(contactAddress.getCountryNameFromIso3Code(mNkwAddress.getCountryCode()));
        return contactAddress;
    }

    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mViewModel.getContext());
        builder.setMessage(R.string.tt_mobile_contact_update_on_device_warning)
                .setPositiveButton(R.string.tt_mobile_contact_update_on_device_warning_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mViewModel.updateContactAddress(mContactBundle.addressId, buildContactAddress());
                        resetMarker();
                    }
                })
                .setNegativeButton(R.string.tt_mobile_contact_update_on_device_warning_negative, new DialogInterface.OnClickListener() {
                    // The negative button does nothing beyond letting the dialog close, so the
                    // contact is left unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void resetMarker() {
        final Bundle bundle = new Bundle();
        // The key matches the one used by startAddingFavorite for the same contact bundle.
        bundle.putParcelable("BUNDLE-CONTACT-KEY", mContactBundle);
        mapControl.resetMarker(bundle);
    }

    @Override
    protected void startAddingFavorite(String favoriteAddress) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE-CONTACT-KEY", mContactBundle);
        // The search Address is stored as Serializable next to the contact bundle so the favorite
        // flow gets both.
        bundle.putSerializable("NKW-ADDRESS-BUNDLE-KEY", mNkwAddress);
        mViewModel.startAddingFavorite(mCoordinate, favoriteAddress, bundle);
    }
}
