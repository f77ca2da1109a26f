/*
 * A map marker for a device contact with a ContactBalloon. If a thumbnail URI is given, the pin is
 * drawn with the contact's circular thumbnail layered on top, and the balloon gets its own
 * circular copy. The attached ContactBundle feeds the favorite flow and asBundle, which saves the
 * marker as a ContactPointMarkerBundle. After clearing the destination or sending to the device,
 * the marker removes itself from the map.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactThumbnail;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.map.balloon.ContactBalloon;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;

public class ContactPointMarker extends GenericPointMarker {

    /**
     * This stays null until setContactBundle is called; asBundle and the favorite flow read it.
     */
    protected ContactBundle mContactBundle;

    public ContactPointMarker(Coordinates coord, MapViewModel viewModel,
                              MapFragmentContract.UserActions mapFragmentContractUserActions,
                              Uri thumbnailUri, MarkerCallback callback) {
        super(coord, viewModel, mapFragmentContractUserActions, MarkerType.CONTACT, new ContactBalloon(viewModel.getContext()
        ), callback);
        initializeDrawable(viewModel, thumbnailUri);
    }

    /**
     * This constructor lets subclasses pick their own MarkerType while still getting a
     * ContactBalloon, which setContactIcon relies on when it casts.
     */
    protected ContactPointMarker(Coordinates coord, MapViewModel viewModel,
                              MapFragmentContract.UserActions mapFragmentContractUserActions,
                              Uri thumbnailUri, MarkerCallback callback, MarkerType markerType) {
        super(coord, viewModel, mapFragmentContractUserActions, markerType, new ContactBalloon(viewModel.getContext()
        ), callback);
        initializeDrawable(viewModel, thumbnailUri);
    }

    private void initializeDrawable(MapViewModel viewModel, Uri thumbnailUri) {
        // With no thumbnail, the plain contacts pin is used and the balloon icon is left as the
        // balloon sets it.
        if(thumbnailUri == null){
            setMarkerDrawable(getMarkerIcon(viewModel.getContext()));
        } else {
            final Drawable contactIcon = ContactThumbnail.circleMarkerDrawable(viewModel.getContext(), thumbnailUri);
            setMarkerDrawable(getContactDrawable(viewModel.getContext(), contactIcon));
            final Drawable balloonDrawable = ContactThumbnail.circleDrawable(viewModel.getContext(), thumbnailUri);
            setContactIcon(balloonDrawable);
        }
    }

    private Drawable getContactDrawable(Context context, Drawable contact){
        Drawable marker = getMarkerIcon(context);
        if(contact != null) {
            // LayerDrawable draws its children in array order, so the thumbnail is painted over
            // the pin; a null thumbnail falls back to the plain pin.
            final Drawable[] layerChildren = {marker, contact};
            final LayerDrawable drawable = new LayerDrawable(layerChildren);
            marker = drawable;
        }
        return marker;
    }

    private static Drawable getMarkerIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.ic_map_contacts_noic_pressed);
    }

    private void setContactIcon(Drawable icon) {
        ((ContactBalloon) mBalloon).setContactIcon(icon);
    }

    public void setContactBundle(ContactBundle bundle) {
        mContactBundle = bundle;
    }

    @Override
    protected boolean shouldShowMarkerName() {
        return true;
    }

    @Override
    public void executeClearDestinationAction() {
        // The base action runs first, then the marker is removed from the map.
        super.executeClearDestinationAction();
        mapControl.removeMarker(this);
    }

    @Override
    public void executeSendToDeviceAction(){
        super.executeSendToDeviceAction();
        mapControl.removeMarker(this);
    }

    @Override
    protected void startAddingFavorite(String favoriteAddress) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE-CONTACT-KEY", mContactBundle);
        mViewModel.startAddingFavorite(mCoordinate, favoriteAddress, bundle);
    }

    @Override
    public MarkerBundle asBundle() {
        // mContactBundle must be set by now, because the bundle constructor reads its fields.
        return new ContactPointMarkerBundle(mContactBundle);
    }


}
