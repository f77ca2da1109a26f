/*
 * Shows a map marker that merges several marker types, turns its coordinate into an address by
 * reverse geocoding, and presents that address with context actions in a balloon. Tapping the
 * marker either shows an address it already knows or starts reverse geocoding through a
 * replaceable wrapper. The wrapper's listener stores the result, rebuilds the address strings and,
 * if asked, displays them. Displaying an address marks it final, and only then does
 * updateContextMenu let each type add its actions, which normalizeBalloonActions then prunes.
 * Balloon button clicks go through handleAction to view-model and presenter calls. The balloon
 * offset is recomputed by a one-shot pre-draw listener, and the pixel offsets and test geocode
 * listener are static, shared by every marker.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.TTMarkerListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.events.IdxConnectedState;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.map.MapControl;
import com.obsatro.mydrive.trafficviewer.map.balloon.Balloon;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class GenericPointMarker extends TTMarker implements TTMarkerListener {
    public static final double MAX_DIFF = 2.5e-9;
    /**
     * Joins the marker types in getTestName.
     */
    public static final String SEPARATOR = ",";
    private static final String TAG = GenericPointMarker.class.getCanonicalName();
    private static final long ANIMATION_DELAY = 0;
    /**
     * Fractions of the popup background's intrinsic size; e.g. a 200 x 100 px background gives
     * default offsets of 52 px and 7 px.
     */
    private static final double BALLOON_DEFAULT_X_OFFSET = 0.26;
    private static final double BALLOON_DEFAULT_Y_OFFSET = 0.07;
    /**
     * The "RouteType" preferences file stores, under this key, the ordinal of the travel mode that
     * PLAN_ROUTE should reuse.
     */
    private static final String kRouteTypeKey = "Type";
    private static final String kRouteTypePreferencesKey = "RouteType";
    private static final String BUNDLE_KEY_PLAN_ROUTE = "BUNDLE_KEY_PLAN_ROUTE";
    /**
     * Computed once from the first balloon initialised and shared by all markers; zero means not
     * computed yet.
     */
    private static int sDefaultXOffsetInPx;
    private static int sDefaultYOffsetInPx;
    /**
     * Static hook told when a geocode starts and when an address is displayed; affects every
     * marker.
     */
    private static AddressGeocodeListener sAddressGeocodeListener;
    /**
     * Insertion-ordered, so balloon rows follow the order actions were added, and a repeated add
     * is ignored.
     */
    private final LinkedHashSet<BalloonAction> actions = new LinkedHashSet<BalloonAction>();
    /**
     * Sorted and duplicate-free; iteration order decides the order in which types add actions and
     * break priority ties.
     */
    private final TreeSet<MarkerType> mTypes = new TreeSet<MarkerType>();
    protected final MapViewModel mViewModel;
    protected final MapFragmentContract.UserActions mMapFragmentContractUserActions;
    protected final Balloon mBalloon;
    /**
     * Fixed at construction, unlike mTypes; decides keep-open, temporary and favorite-bundle
     * behaviour.
     */
    private final MarkerType mCreateType;
    protected final SharedPreferences mPrefs;
    protected MapControl mapControl;
    protected Coordinates mCoordinate;
    protected String mAddress;
    protected boolean mAddFavoriteWhenHasAddress;
    /**
     * Set when an address is displayed or when geocoding returns no results; updateContextMenu
     * builds actions only while it is true.
     */
    protected boolean mFinalAddressDisplayed;
    protected MarkerCallback mCallback;
    private ReverseGeocodeData mReverseGeocodeData;
    /**
     * Address handed to the route planner and to sharing; the first geocode result fills it only
     * if it is still null.
     */
    private String mPossibleRouteAddress;
    private boolean mShowLoadingIndicator;
    private Optional<String> mFavoriteName = Optional.absent();
    private CreationBehave mCreationBehave = CreationBehave.CENTER_ON_ADDRESS_BALLOON;
    private Optional<OnFinalAddressDisplayedListener> mOnFinalAddressDisplayedListener = Optional.absent();
    /**
     * Non-null while a pre-draw listener is pending, which stops a second one from being
     * registered.
     */
    private ViewTreeObserver.OnPreDrawListener mBalloonOnPreDrawListener = null;
    /**
     * Bound to the main looper so posted balloon work runs on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LocalReverseGeocodeListener mReverseGeocodeListener = new LocalReverseGeocodeListener();
    /**
     * Keeps the balloon shown whatever visibility is requested. Reset when a balloon action that closes the
     * balloon is handled.
     */
    private boolean mKeepBalloonOpen;
    /**
     * Cleared when a favorite is added from this marker.
     */
    private boolean mIsPersistent = true;
    /**
     * Action from balloon button - it kicks start method depending on button.
     */
    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Action buttons carry their BalloonAction as the view tag; clicks on views with any
            // other tag are ignored.
            final Object tag = v.getTag();
            if (tag instanceof BalloonAction) {
                BalloonAction action = (BalloonAction) tag;
                // UPDATE_ADDRESS is the only action that leaves the balloon open.
                boolean closeBalloon = !action.equals(BalloonAction.UPDATE_ADDRESS);
                handleAction(action, closeBalloon);
            }
        }
    };
    /**
     * Opening shows both MAIN and EXTRA rows; closing hides only EXTRA, so MAIN rows stay visible.
     */
    private final View.OnClickListener mContextToggleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mIsContextMenuClosed) {
                mBalloon.showActions(BalloonAction.ActionType.MAIN);
                mBalloon.showActions(BalloonAction.ActionType.EXTRA);
                mIsContextMenuClosed = false;
            } else {
                mBalloon.hideActions(BalloonAction.ActionType.EXTRA);
                mIsContextMenuClosed = true;
            }
            // Deferred to a later main-thread message, after the rows have changed visibility, so
            // the offset is measured on the new layout.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBalloon.invalidate();
                    recalculateBalloonOffset();
                }
            });
        }
    };
    /**
     * True means the EXTRA rows are collapsed; updateContextMenu sets it back to true after every
     * rebuild.
     */
    private boolean mIsContextMenuClosed;
    /**
     * Standardised address with no favorite name added; shown when the marker has no favorite
     * name.
     */
    private String mAddressWithoutFavorite = null;
    /**
     * Null until a test injects one or the first geocode request creates the default.
     */
    private ReverseGeocoderWrapper mReverseGeocoderWrapper;

    /**
     * Main constructor; all other constructors delegate here.
     */
    protected GenericPointMarker(final Coordinates coordinates, final MapViewModel viewModel,
                               final MapFragmentContract.UserActions mapFragmentContractUserActions,
                               final Drawable icon, final MarkerType type,
                               final Balloon balloon, final MarkerCallback callback) {
        super(icon, coordinates, type.getOffset());
        this.mCallback = callback;
        mCreateType = type;

        // Imported markers keep their balloon open until an action that closes it is handled.
        mKeepBalloonOpen = mCreateType == MarkerType.IMPORTED;

        mViewModel = viewModel;
        mMapFragmentContractUserActions = mapFragmentContractUserActions;
        // mViewModel must already be set, because addTypes refreshes the icon through its context;
        // the address refresh does nothing yet since no geocode data exists.
        this.addTypes(type);

        // Floors both axes to 5 decimals; e.g. 52.123456 becomes 52.12345 and -4.123456 becomes
        // -4.12346. This rounded value is used for geocoding, favorite lookups and actions, while
        // the superclass gets the unrounded one.
        final BigDecimal lat = BigDecimal.valueOf(coordinates.getLat());
        final BigDecimal lon = BigDecimal.valueOf(coordinates.getLon());
        mCoordinate = new Coordinates(lat.setScale(5, RoundingMode.FLOOR)
                .doubleValue(), lon.setScale(5, RoundingMode.FLOOR).doubleValue());
        // The marker receives its own tap and balloon-creation callbacks.
        this.setListener(this); // Register listener on self
        mPrefs = PreferenceManager.getDefaultSharedPreferences(viewModel.getContext());
        mBalloon = balloon;
        setZIndex(mCreateType.getPriority());
        // Route start and end markers centre on the route; all others keep the address-balloon
        // default.
        if (type == MarkerType.ROUTE_START || type == MarkerType.ROUTE_END) {
            mCreationBehave = CreationBehave.CENTER_ON_ROUTE;
        }
    }

    /**
     * Joins the types' string forms in set order and adds the favorite name; e.g. types X and Y
     * with name "Gym" give "X,Y - Gym".
     */
    public String getTestName() {
        final String suffix =
                mFavoriteName.isPresent() ? " - " + mFavoriteName.get() : "";
        return Joiner.on(SEPARATOR).join(mTypes) + suffix;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPossibleRouteAddress() {
        return mPossibleRouteAddress;
    }

    /**
     * The type is written onto the action before the duplicate check, so an action already present
     * keeps its balloon row but its stored type changes.
     */
    public void addAction(final BalloonAction action, final BalloonAction.ActionType type) {
        action.setActionType(type);
        if (!actions.contains(action)) {
            actions.add(action);
            mBalloon.addAction(action, type);
        }
    }

    /**
     * Removes the row from both groups, because the group it was added under is not tracked here.
     */
    protected void removeAction(final BalloonAction action) {
        actions.remove(action);
        if (mBalloon != null) {
            mBalloon.removeAction(action,
                    BalloonAction.ActionType.MAIN);
            mBalloon.removeAction(action,
                    BalloonAction.ActionType.EXTRA);
        }
    }

    public void removeAllActions() {
        actions.clear();
        mBalloon.removeAllActions();
    }

    /**
     * Passing true makes the result appear as soon as it arrives, or immediately if an address is
     * already known.
     */
    public void requestAndDisplayAddress() {
        requestAddressFromCoordinates(true);
    }

    protected void displayAddress() {
        if (null != sAddressGeocodeListener) {
            sAddressGeocodeListener.onEnd();
        }
        // With a favorite name, mAddress may hold the name-decorated form; without one, the plain
        // address is shown.
        if (getFavoriteName().isPresent()) {
            mBalloon.setDisplayAddress(mAddress);
        } else {
            mBalloon.setDisplayAddress(mAddressWithoutFavorite);
        }
        // Must be set before updateContextMenu, which builds actions only once the address is
        // final.
        mFinalAddressDisplayed = true;
        notifyToCenterMarker();
        updateContextMenu();
    }

    /**
     * Passing null clears the name.
     */
    public void setFavoriteName(final String favoriteName) {
        mFavoriteName = Optional.fromNullable(favoriteName);
    }

    public Optional<String> getFavoriteName() {
        return mFavoriteName;
    }

    /**
     * Stores the same undecorated text in both address fields; this does not mark the address
     * final.
     */
    public void setAddresses(final String address, final String possibleRouteAddress) {
        mAddress = address;
        mAddressWithoutFavorite = address;
        mPossibleRouteAddress = possibleRouteAddress;
    }

    public void setOnFinalAddressDisplayedListener(final OnFinalAddressDisplayedListener listener) {
        mOnFinalAddressDisplayedListener = Optional.fromNullable(listener);
    }


    public GenericPointMarker(final Coordinates coordinates, final MapViewModel viewModel,
            final MapFragmentContract.UserActions mapFragmentContractUserActions,
            final MarkerType type, final MarkerCallback callback) {
        // Takes the icon from the type's resource and goes through the constructor that creates a
        // new Balloon.
        this(coordinates, viewModel, mapFragmentContractUserActions, viewModel.getContext()
                .getResources().getDrawable(type.getResourceId()), type, callback);
    }


    protected GenericPointMarker(final Coordinates coordinates, final MapViewModel viewModel,
            final MapFragmentContract.UserActions mapFragmentContractUserActions,
            final MarkerType type, final Balloon balloon, final MarkerCallback callback) {
        this(coordinates, viewModel, mapFragmentContractUserActions, viewModel.getContext()
                .getResources().getDrawable(type.getResourceId()), type, balloon, callback);
    }

    public GenericPointMarker(final Coordinates coordinates, final MapViewModel viewModel,
            final MapFragmentContract.UserActions mapFragmentContractUserActions,
            final Drawable icon, final MarkerType type,
            final MarkerCallback callback) {
        this(coordinates, viewModel, mapFragmentContractUserActions, icon, type,
                new Balloon(viewModel.getContext()), callback);
    }

    /**
     * Returns the coordinate floored to 5 decimals, not the one passed to the superclass.
     */
    @Override
    public Coordinates getLocation() {
        return mCoordinate;
    }

    public CreationBehave getCreationBehave() {
        return mCreationBehave;
    }

    public boolean isTypeOf(final MarkerType markerType) {
        return mTypes.contains(markerType);
    }

    public int getTypeCount() {
        return mTypes.size();
    }

    /**
     * Without a map control this only logs; the marker is not moved.
     */
    protected void centerOnMapIfPossible() {
        if (null != mapControl) {
            mapControl.animateTo(this);
        } else {
            Log.d(TAG, "Cant center marker because non mapControl interface");
        }
    }

    public void addTypes(final MarkerType... types) {
        addTypes(Arrays.asList(types));
    }

    /**
     * Each call refreshes the icon and rebuilds the address from the last geocode result; e.g.
     * adding FAVORITE to a named marker switches mAddress to the favorite form.
     */
    public void addTypes(Collection<MarkerType> types) {
        for (final MarkerType markerType : types) {
            mTypes.add(markerType);
        }
        updateIcon();
        updateAddress();
    }

    /**
     * Read-only view of the live set, so later type changes show through it.
     */
    public Collection<MarkerType> getTypes() {
        return Collections.unmodifiableCollection(mTypes);
    }

    /**
     * If every type is removed, updateIcon leaves the current drawable in place.
     */
    public void removeTypes(final MarkerType... types) {
        mTypes.removeAll(Arrays.asList(types));
        updateIcon();
        updateAddress();
    }

    public MarkerType getCreateType() {
        return mCreateType;
    }

    @Override
    public void markerTapEvent(final TTMarker ttMarker) {
        markerGenericTapEvent(ttMarker);
    }

    @Override
    public void balloonTapEvent(final TTMarker ttMarker) {
        Log.d(TAG, "Marker balloon tapped.");
    }

    /**
     * Called by the map SDK when it needs the balloon view; sets the balloon position, then wires
     * listeners and builds the menu.
     */
    @Override
    public View onCreateBalloonView(final TTMarker ttMarker) {
        setBalloonCoordinates(mCoordinate);
        initBalloon();
        return mBalloon.getView();
    }

    public void setMapControl(final MapControl mapControl) {
        this.mapControl = mapControl;
    }

    /**
     * Trace: with the address final and the flag true, MAIN rows show and EXTRA rows stay hidden;
     * the flag then stays true, so the next rebuild also starts collapsed unless showContextMenu
     * is called first.
     */
    public void updateContextMenu() {
        if (mFinalAddressDisplayed) {

            setupActions();

            // The toggle is shown only when some action exists; this branch does not hide it when
            // the list is empty.
            if (!actions.isEmpty()) {
                mBalloon.showContextMenuToggle();
            }

            // show actions
            mBalloon.showActions(BalloonAction.ActionType.MAIN);

            // show/hide extra actions
            if (mIsContextMenuClosed) {
                mBalloon.hideActions(BalloonAction.ActionType.EXTRA);
            } else {
                mBalloon.showActions(BalloonAction.ActionType.EXTRA);
            }
        } else {
            mBalloon.hideActions(BalloonAction.ActionType.MAIN);
            mBalloon.hideActions(BalloonAction.ActionType.EXTRA);
            mBalloon.hideContextMenuToggle();
        }
        mIsContextMenuClosed = true;
        // Rows may have changed the balloon size, so the anchor offset is measured again.
        recalculateBalloonOffset();
        mBalloon.invalidate();
    }

    public void setShowLoadingIndicator(boolean show) {
        mShowLoadingIndicator = show;
    }

    public void showContextMenu() {
        mIsContextMenuClosed = false;
    }

    /**
     * Each type adds its actions through callbacks into addAction, in set order; the conflicts are
     * pruned afterwards and the icon refreshed.
     */
    protected void setupActions() {
        removeAllActions();
        for (final MarkerType markerType : mTypes) {
            markerType.setupBalloonActions(this);
        }
        normalizeBalloonActions();
        updateIcon();
    }

    /**
     * The lowest priority number wins; search-result, chevron and contact types keep their current
     * drawable, such as one passed to the constructor.
     */
    private void updateIcon() {
        if ((null != mTypes) && !mTypes.isEmpty()) {
            MarkerType current = getTypeWithHighestPriority();

            if ((current != MarkerType.SEARCH_RESULT)
                    && (current != MarkerType.CHEVRON)
                    && (current != MarkerType.CONTACT)
                    && (current != MarkerType.CONTACT_EDITABLE)) {
                setMarkerDrawable(mViewModel.getContext().getResources()
                        .getDrawable(current.getResourceId()));
            }
        }
    }

    /**
     * Does nothing until a geocode result with a formatted address exists; e.g. "Main St 1" with
     * country code "GB" becomes "Main St 1, GB". Each call also sends the resolved address to the
     * presenter, so later type changes send it again.
     */
    private void updateAddress() {
        if (mReverseGeocodeData != null && mReverseGeocodeData.formattedAddress != null) {
            if (mReverseGeocodeData.countryCode != null) {
                updateAddress(mReverseGeocodeData.formattedAddress + ", " + mReverseGeocodeData.countryCode);
            } else {
                updateAddress(mReverseGeocodeData.formattedAddress);
            }
            final Coordinates destinationCoordinates =
                    new Coordinates(mReverseGeocodeData.latitude, mReverseGeocodeData.longitude);
            mMapFragmentContractUserActions.sendResolvedDestinationAddress(destinationCoordinates,
                    mReverseGeocodeData.formattedAddress);
        }
    }

    /**
     * mAddressWithoutFavorite always receives the standardised form; mAddress gets the favorite
     * form only for favorite-like types that have a name.
     */
    private void updateAddress(String address) {
        // Add favorite name to address link if this marker is a favorite POI.
        final Optional<String> favoriteName = getFavoriteName();
        mAddressWithoutFavorite = Address.getStandardAddress(address);
        if (shouldShowMarkerName() && favoriteName.isPresent()) {
            mAddress = Address.getStandardAddressForFavorite(address, favoriteName.get());
        } else {
            mAddress = mAddressWithoutFavorite;
            // Hook runs only on the non-favorite path.
            showOrHideAdditionalAddressLine();
        }
    }

    /**
     * Empty here; subclasses can override it to change the balloon's address lines.
     */
    protected void showOrHideAdditionalAddressLine() {
    }

    /**
     * Keeps an earlier route address, such as one taken from a favorite; requires
     * mReverseGeocodeData to be set.
     */
    private void updatePossibleRouteAddress() {
        if (null == mPossibleRouteAddress) {
            mPossibleRouteAddress = mReverseGeocodeData.formattedAddress; // used as possible address for plaining route
        }
    }

    /**
     * Smallest priority value wins and ties keep the first type in set order; returns null only
     * for an empty set, which callers check first.
     */
    private MarkerType getTypeWithHighestPriority() {
        int priority = Integer.MAX_VALUE;
        MarkerType current = null;
        for (final MarkerType type : mTypes) {
            if (type.getPriority() < priority) {
                priority = type.getPriority();
                current = type;
            }
        }
        return current;
    }

    /**
     * Order matters: a ROUTE_END marker that has CLEAR_DESTINATION first loses SEND_TO_DEVICE,
     * then loses CLEAR_DESTINATION too, and the LKCP check then sees that pruned set.
     */
    private void normalizeBalloonActions() {
        if (actions.contains(BalloonAction.CLEAR_DESTINATION)) {
            removeAction(BalloonAction.SEND_TO_DEVICE);
        }
        if (mTypes.contains(MarkerType.ROUTE_END)) {
            removeAction(BalloonAction.CLEAR_DESTINATION);
        }
        if ((mTypes.contains(MarkerType.ROUTE_START))
                || mTypes.contains(MarkerType.ROUTE_END)) {
            removeAction(BalloonAction.PLAN_ROUTE);
        }
        if (actions.contains(BalloonAction.REMOVE_FAVORITE)) {
            removeAction(BalloonAction.ADD_FAVORITE);
        }
        if (mTypes.contains(MarkerType.LKCP)) {
            if (actions.contains(BalloonAction.SEND_TO_DEVICE)
                    || actions.contains(BalloonAction.CLEAR_DESTINATION)) {
                removeAction(BalloonAction.PLAN_PEDESTRIAN);
            }
        }
        if (mTypes.contains(MarkerType.ROUTE_START)) {
            removeAction(BalloonAction.SET_AS_ROUTE_START);
        }
        // Removing and re-adding SHARE_DESTINATION forces it into the MAIN group even if a type
        // added it as EXTRA.
        if (mTypes.contains(MarkerType.ROUTE_END) && mTypes.contains(MarkerType.LKCP)) {
            removeAction(BalloonAction.SEND_TO_DEVICE);
            removeAction(BalloonAction.SHARE_DESTINATION);
            addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.MAIN);
        }
        // The sticky event is the last connection state posted; if none was posted,
        // CLEAR_DESTINATION is kept.
        final IdxConnectedState connectedState =
                EventBus.getDefault().getStickyEvent(IdxConnectedState.class);
        if (connectedState != null && connectedState.isConnected()) {
            removeAction(BalloonAction.CLEAR_DESTINATION);
        }
    }

    /**
     * Offered only when no home is set and the rounded coordinate is not already a favorite.
     */
    protected void addHomeAction() {
        if (!mViewModel.isHomeLocationPresent()) {
            final Optional<FavoriteWrapper> favorite =
                    mViewModel.getSynchronizationManager().findFavorite(mCoordinate);
            if (!favorite.isPresent()) {
                addAction(BalloonAction.ADD_HOME, BalloonAction.ActionType.EXTRA);
            }
        }
    }

    protected void addWorkAction() {
        if (!mViewModel.isWorkLocationPresent()) {
            final Optional<FavoriteWrapper> favorite =
                    mViewModel.getSynchronizationManager().findFavorite(mCoordinate);

            if (!favorite.isPresent()) {
                addAction(BalloonAction.ADD_WORK, BalloonAction.ActionType.EXTRA);
            }
        }
    }

    private boolean isDestinationMarker() {
        return mTypes.contains(MarkerType.NAV_CLOUD_DESTINATION) ||
                mTypes.contains(MarkerType.ROUTE_END);
    }

    protected boolean shouldShowMarkerName() {
        return mTypes.contains(MarkerType.FAVORITE) ||
                mTypes.contains(MarkerType.HOME) ||
                mTypes.contains(MarkerType.WORK) ||
                mTypes.contains(MarkerType.IMPORTED);
    }

    /**
     * With addRemoveFavoriteAction, exactly one of add or remove is offered, depending on the
     * favorite lookup at the rounded coordinate.
     */
    protected void addFavoriteAction() {
        final Optional<FavoriteWrapper> favorite =
                mViewModel.getSynchronizationManager().findFavorite(mCoordinate);
        if (!favorite.isPresent()) {
            addAction(BalloonAction.ADD_FAVORITE, BalloonAction.ActionType.EXTRA);
        }
    }

    protected void addRemoveFavoriteAction() {
        final Optional<FavoriteWrapper> favorite =
                mViewModel.getSynchronizationManager().findFavorite(mCoordinate);
        if (favorite.isPresent()) {
            addAction(BalloonAction.REMOVE_FAVORITE, BalloonAction.ActionType.EXTRA);
        }
    }

    public void displayCoordinates(final Coordinates coordinates) {
        mBalloon.setCoordinates(coordinates);
    }

    /**
     * Runs its body only while the static offset is still zero, so the first balloon to initialise
     * fixes the offsets for all markers.
     */
    private void calculateDefaultOffsetsInPx() {
        if (sDefaultXOffsetInPx == 0) {
            final Drawable backgroundDrawable =
                    mViewModel.getContext().getResources().getDrawable(R.drawable.gr_map_popup);
            sDefaultXOffsetInPx =
                    (int) (backgroundDrawable.getIntrinsicWidth() * BALLOON_DEFAULT_X_OFFSET);
            sDefaultYOffsetInPx =
                    (int) (backgroundDrawable.getIntrinsicHeight() * BALLOON_DEFAULT_Y_OFFSET);
        }
    }

    public boolean hasAddressData() {
        return mAddress != null;
    }

    public boolean isNavCloudDestination() {
        return mTypes.contains(MarkerType.NAV_CLOUD_DESTINATION);
    }

    /**
     * Listeners are reattached each time the SDK asks for the view; without an address the raw
     * coordinate is shown instead.
     */
    private void initBalloon() {
        mBalloon.setOnContextMenuToggleClickListener(mContextToggleOnClickListener);
        mBalloon.setOnActionClickListener(mActionListener);
        updateContextMenu();
        calculateDefaultOffsetsInPx();
        if (!hasAddressData()) {
            displayCoordinates(mCoordinate);
        } else {
            mBalloon.showActionsSeparator();
        }
    }

    /**
     * Converts the pixel offsets to fractions of the measured balloon; e.g. 52 px on a
     * 260-px-wide, 140-px-high balloon with 7 px y gives (0.2, 0.95). The listener removes itself
     * and clears the field so a later call can register again, and returns true so the draw goes
     * ahead.
     */
    private void recalculateBalloonOffset() {
        if (mBalloonOnPreDrawListener == null) {
            mBalloonOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mBalloon.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                    final double percentOfXOffset =
                            (double) sDefaultXOffsetInPx
                                    / (double) mBalloon.getView().getMeasuredWidth();
                    final double percentOfYOffset =
                            (double) sDefaultYOffsetInPx
                                    / (double) mBalloon.getView().getMeasuredHeight();
                    setBalloonOffset(new SDKUtils.PointDouble(percentOfXOffset,
                            1.0 - percentOfYOffset));
                    mBalloonOnPreDrawListener = null;
                    return true;
                }
            };
            mBalloon.getView().getViewTreeObserver()
                    .addOnPreDrawListener(mBalloonOnPreDrawListener);
        }
    }

    public boolean isRoutePlanedToMe() {
        return mTypes.contains(MarkerType.ROUTE_END);
    }


    public View getView() {
        return mBalloon.getView();
    }

    /**
     * Keep-open is cleared first so that balloonActionSelected at the end can actually hide the
     * balloon. The route-type file is opened with mode 0, private to the app.
     */
    private void handleAction(final BalloonAction action, final boolean closeBalloon) {
        if (closeBalloon) {
            stopKeepingBalloonOpen();
        }
        final SharedPreferences sp =
                mViewModel.getContext().getApplicationContext()
                        .getSharedPreferences(kRouteTypePreferencesKey, 0);

        switch (action) {
            // Reuses the stored travel mode; a stored ordinal matching neither car nor pedestrian
            // runs nothing, and a missing key means car.
            case PLAN_ROUTE:
                if (sp.contains(kRouteTypeKey)) {
                    final int routeType =
                            sp.getInt(kRouteTypeKey, RoutingQueryBuilder.TravelMode.CAR.ordinal());
                    if (routeType == RoutingQueryBuilder.TravelMode.CAR.ordinal()) {
                        executePlanRouteAction(RoutingQueryBuilder.TravelMode.CAR);
                    } else if (routeType == RoutingQueryBuilder.TravelMode.PEDESTRIAN.ordinal()) {
                        executePlanRouteAction(RoutingQueryBuilder.TravelMode.PEDESTRIAN);
                    }
                } else {
                    executePlanRouteAction(RoutingQueryBuilder.TravelMode.CAR);
                }
                break;
            // Plans by car without storing a preference; of the two, only PLAN_PEDESTRIAN writes
            // the stored mode.
            case PLAN_DRIVING: {
                executePlanRouteAction(RoutingQueryBuilder.TravelMode.CAR);
                break;
            }
            case PLAN_PEDESTRIAN: {
                final SharedPreferences.Editor editor = sp.edit();
                editor.putInt(kRouteTypeKey,
                        RoutingQueryBuilder.TravelMode.PEDESTRIAN.ordinal());
                // commit writes synchronously, so the stored mode is saved before planning starts.
                editor.commit();
                executePlanRouteAction(RoutingQueryBuilder.TravelMode.PEDESTRIAN);
                break;
            }
            case SHARE_DESTINATION:
                executeShareDestinationAction(false);
                break;
            case SEND_TO_DEVICE:
                executeSendToDeviceAction();
                break;
            case CLEAR_DESTINATION:
                executeClearDestinationAction();
                break;
            case ADD_HOME:
                executeAddHomeAction();
                break;
            case ADD_WORK:
                executeAddWorkAction();
                break;
            case ADD_FAVORITE:
                // Prefers the undecorated address as the suggested favorite name.
                String address = (mAddressWithoutFavorite == null) ? mAddress : mAddressWithoutFavorite;
                executeAddFavoriteAction(false, address);
                break;
            case REMOVE_FAVORITE:
                executeRemoveFavoriteAction();
                break;
            case UPDATE_ADDRESS:
                executeUpdateAddress();
                break;
            case SET_AS_ROUTE_START:
                executeSetRouteOrigin();
                break;
            case CLEAR_LKCP:
                executeClearLKCP();
            default:
                break;
        }
        if (closeBalloon) {
            mViewModel.balloonActionSelected();
        }
    }

    /**
     * The listener is told first, then the map animates to the marker if a map control is set.
     */
    private void notifyToCenterMarker() {
        if (mOnFinalAddressDisplayedListener.isPresent()) {
            mOnFinalAddressDisplayedListener.get().finalAddressDisplayed(this);
        }
        if (mapControl != null) {
            mapControl.animateTo(this);
        }
    }

    public boolean isFinalAddressDisplayed() {
        return mFinalAddressDisplayed;
    }

    /**
     * Clears the name first; the stored favorite is removed only if one exists at the rounded
     * coordinate.
     */
    public void executeRemoveFavoriteAction() {
        mFavoriteName = Optional.absent();
        final Optional<FavoriteWrapper> favoriteToRemove =
                mViewModel.getSynchronizationManager().findFavorite(mCoordinate);
        if (favoriteToRemove.isPresent()) {
            mViewModel.removeFavorite(favoriteToRemove.get());
        }
    }

    /**
     * Without a final address and no bypass, only mAddFavoriteWhenHasAddress is set; with one, a
     * null name shows a toast instead of starting the flow.
     */
    public void executeAddFavoriteAction(boolean bypassFinalAddressDisplayed, final String suggestedName) {
        if (!isLoggedIn()) {
        }
        if (mFinalAddressDisplayed || bypassFinalAddressDisplayed) {
            mIsPersistent = false;
            if (suggestedName == null) {
                Toast.makeText(mViewModel.getContext(),
                        R.string.tt_geocode_no_address_resolved, Toast.LENGTH_SHORT).show();
            } else {
                startAddingFavorite(suggestedName);
            }
        } else {
            mAddFavoriteWhenHasAddress = true;
        }
    }

    protected void updateFavoriteAddress(final String address) {
        final Optional<FavoriteWrapper> favorite = mViewModel.getSynchronizationManager().findFavorite(mCoordinate);
        if (favorite.isPresent()) {
            mViewModel.updateFavoriteAddress(favorite.get(), address);
        }
    }

    /**
     * Imported markers pass their own bundle in a one-element list under "GP-MARKER-KEY".
     */
    protected void startAddingFavorite(final String suggestedName) {
        final Bundle bundle = new Bundle();
        if (mCreateType == MarkerType.IMPORTED) {
            ArrayList<Parcelable> markers = new ArrayList<Parcelable>(1);
            markers.add(asBundle().getParcelable());
            bundle.putParcelableArrayList("GP-MARKER-KEY", markers);
        }
        mViewModel.startAddingFavorite(mCoordinate, suggestedName, bundle);
    }

    public void executeAddWorkAction() {
        mViewModel.sendNewWorkLocationToCloud(mCoordinate, mAddress);
    }

    public void executeAddHomeAction() {
        mViewModel.sendNewHomeLocationToCloud(mCoordinate, mAddress);
    }

    public void executeUpdateAddress() {
    }

    public void executeClearLKCP() {
        // Posts a sticky last-known-car-position event with null and empty values, replacing any
        // earlier sticky event of that type.
        EventBus.getDefault().postSticky(new LastKnownCarPositionWrapper(null, ""));
    }

    /**
     * Sends the home screen a bundle with the plan-route flag set, then clears the search box.
     */
    private void goToHomeWithBundle() {
        final ActionBarController control = getActionBarControl();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_PLAN_ROUTE, true);
        control.goToHomeScreen(bundle);
        control.clearSearchBoxText();
    }

    /**
     * Casts the context; this throws ClassCastException if the context is not an
     * ActionBarController.
     */
    protected ActionBarController getActionBarControl() {
        return (ActionBarController) mViewModel.getContext();
    }

    public void executeClearDestinationAction() {
        // Null coordinate and address are sent as the destination.
        mViewModel.sendDestination(null, null);
    }

    public void executeSendToDeviceAction() {
        mViewModel.sendDestination(mCoordinate, mAddress);
        if (mTypes.contains(MarkerType.ROUTE_END)) {
            mMapFragmentContractUserActions.focusOnCurrentRoute();
        }
    }

    /**
     * mPossibleRouteAddress may still be null if no address has been resolved yet.
     */
    public void executePlanRouteAction(final RoutingQueryBuilder.TravelMode type) {
        mMapFragmentContractUserActions.setRoutePlannerDestination(
                mCoordinate, mPossibleRouteAddress, type);
    }

    public void executeShareDestinationAction(boolean addFriendly) {
        // The balloon passes false, so no address text is shared.
        mViewModel.shareDestination(mCoordinate, addFriendly ? mPossibleRouteAddress : null);
    }

    void executeSetRouteOrigin() {
        mMapFragmentContractUserActions.setRoutePlannerOrigin(mCoordinate, mPossibleRouteAddress);
    }

    protected boolean isLoggedIn() {
        return NavCloudHelper.getInstance(mViewModel.getContext()).isLoggedIn() ||
                true;
    }

    /**
     * A known address is shown only when the balloon asked for it; otherwise geocoding starts, and
     * the flag tells the listener whether to display the result.
     */
    public void requestAddressFromCoordinates(final boolean requestedByBalloon) {
        if (mAddress != null) {
            if (requestedByBalloon) {
                displayAddress();
            }
        } else {
            if (mShowLoadingIndicator) {
                mBalloon.startLoading();
                setShowBalloon(true);
                mBalloon.hideActionsSeparator();
            }
            mReverseGeocodeListener.setAnimateToMarker(requestedByBalloon);
            getReverseGeocoder().reverseGeocode(mCoordinate, mReverseGeocodeListener);
        }
    }

    public static GenericPointMarker merge(final Collection<GenericPointMarker> markers) {
        // Picks the first marker in iteration order without combining them; returns null for a
        // null or empty collection.
        return (null == markers || markers.isEmpty()) ? null : markers.iterator().next();
    }

    public void setMarkerCallback(final MarkerCallback callback) {
        mCallback = callback;
    }

    /**
     * The POI background is drawn below the given icon.
     */
    public static Drawable obtainFinalIcon(Resources r, int resourceId) {
        Drawable[] layers = new Drawable[]{
                r.getDrawable(R.drawable.ic_map_marker_poi),
                r.getDrawable(resourceId)
        };
        return new LayerDrawable(layers);
    }

    /**
     * The route address is copied even when the favorite has none; the shown address changes only
     * if it has one.
     */
    public void setAddressesBasedOn(final FavoriteWrapper favorite) {
        mPossibleRouteAddress = favorite.getAddress();
        setFavoriteName(favorite.getLocalizedName(mViewModel.getContext().getResources()));
        if (favorite.hasAddress()) {
            updateAddress(favorite.getAddress());
        }
    }

    public void stopKeepingBalloonOpen() {
        if (mKeepBalloonOpen) {
            mKeepBalloonOpen = false;
        }
    }

    public boolean isTemporary() {
        return isTemporary(mCreateType);
    }

    private static boolean isTemporary(final MarkerType type) {
        return type == MarkerType.IMPORTED;
    }

    public boolean isPersistent() {
        return mIsPersistent;
    }

    @Override
    public void setShowBalloon(boolean show) {
        // While keep-open is set, every request shows the balloon.
        super.setShowBalloon(mKeepBalloonOpen ? mKeepBalloonOpen : show);
    }

    /**
     * Snapshot using the rounded location and current addresses; later changes are not reflected.
     */
    public MarkerBundle asBundle() {
        return new GenericPointMarkerBundle(getLocation(), mCreateType, mAddress,
                mPossibleRouteAddress, mFavoriteName.orNull());
    }

    /**
     * mCallback must be non-null. A known address is displayed, which also centres the marker;
     * otherwise geocoding starts and the marker is centred right away.
     */
    private void markerGenericTapEvent(final TTMarker ttMarker) {
        mCallback.markerTapped(this);
        if (!TextUtils.isEmpty(mAddress)) {
            displayAddress();
            setShowBalloon(true);
        } else {
            requestAddressFromCoordinates(true);
            centerOnMapIfPossible();
        }
    }

    void setReverseGeocoderWrapper(final ReverseGeocoderWrapper reverseGeocoderWrapper) {
        mReverseGeocoderWrapper = reverseGeocoderWrapper;
    }

    Set<BalloonAction> getActions() {
        return Collections.unmodifiableSet(actions);
    }

    /**
     * Created lazily, so a test wrapper injected beforehand is used instead.
     */
    protected ReverseGeocoderWrapper getReverseGeocoder() {
        if (mReverseGeocoderWrapper == null) {
            // Default wrapper always geocodes this marker's coordinate with its own listener
            mReverseGeocoderWrapper = new ReverseGeocoderWrapper() {
                @Override
                public void reverseGeocode(final Coordinates coordinates, final ReverseGeocodeListener listener) {
                    if (null != sAddressGeocodeListener) {
                        sAddressGeocodeListener.onStart();
                    }
                    // Always geocodes this marker's own coordinate with a null payload.
                    ReverseGeocoder.reverseGeocode(mCoordinate, mReverseGeocodeListener, null);
                }
            };
        }
        return mReverseGeocoderWrapper;
    }

    public static void registerAddressGeocodeListenerForTests(final AddressGeocodeListener addressGeocodeListener) {
        sAddressGeocodeListener = addressGeocodeListener;
    }

    public interface AddressGeocodeListener {
        void onStart();

        void onEnd();
    }

    public interface ReverseGeocoderWrapper {
        void reverseGeocode(Coordinates coordinates, ReverseGeocodeListener listener);
    }

    /**
     * Listener that stores the reverse geocoded address of the marker and shows it in the balloon.
     */
    public class LocalReverseGeocodeListener implements ReverseGeocodeListener {
        /**
         * Set before every request; one listener serves the whole marker, so the latest request's
         * flag applies.
         */
        private boolean mAnimateToMarker;

        @Override
        public void handleReverseGeocode(final Vector<ReverseGeocodeData> addresses,
                final Object payload) {
            // Uses only the first result; a first result without a formatted address changes
            // nothing, not even the final flag.
            mBalloon.stopLoading();
            if (!addresses.isEmpty()) {
                final ReverseGeocodeData currAddress = addresses.get(0);
                if (currAddress.formattedAddress != null) {
                    mReverseGeocodeData = currAddress;
                    updatePossibleRouteAddress();
                    updateAddress();

                    if (mAnimateToMarker) {
                        displayAddress();
                    }
                    // Updates the stored favorite's address if the rounded coordinate is a
                    // favorite.
                    updateFavoriteAddress(mAddress);
                }
            } else { // final address not found
                if (mAnimateToMarker) {
                    displayCoordinates(mCoordinate);
                }
                // An empty result counts as final, so the action menu can still be built.
                mFinalAddressDisplayed = true;
            }
        }

        @Override
        public void handleError(final Object payload) {
            // On error only loading stops; the address is not marked final.
            mBalloon.stopLoading();
        }

        public void setAnimateToMarker(final boolean animateToMarker) {
            mAnimateToMarker = animateToMarker;
        }
    }

    /**
     * Only CENTER_ON_ROUTE and the default CENTER_ON_ADDRESS_BALLOON are assigned by the
     * constructor.
     */
    public enum CreationBehave {
        CENTER_ON_MARKER,
        CENTER_ON_ADDRESS_BALLOON,
        CENTER_ON_ROUTE
    }

    public interface OnFinalAddressDisplayedListener {
        void finalAddressDisplayed(GenericPointMarker marker);
    }
}
