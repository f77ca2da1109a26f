/*
 * Shows the details of a chosen place and lets the user name it before saving it as a regular,
 * home or work favourite. newInstance packs the flow, favourite type, address and coordinates into
 * the arguments. onCreate reads them back, and onCreateView builds the screen from the type's
 * resources. While the fragment is resumed, a location provider posts fixes on an event bus, and
 * in the map flow the first usable fix fills in the distance line and stops the provider. The Done
 * button or the keyboard action saves the favourite through a view model and then navigates, and
 * the typed name is kept across pauses in shared preferences.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.AddFavoriteViewModel;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment displays a screen with favourite address details and allows to provide favourite name.
 */
public class AddFavoriteFragment extends TTFragment implements TextView.OnEditorActionListener, OnBackEventListener {

    /**
     * Shared-preferences key for the name text kept across pauses; it is read in onCreateView and
     * written in onPause.
     */
    public static final String SHARED_PREFERENCES_FAVORITE_NAME = "pref_favorite_name";

    /**
     * Argument keys written by newInstance and required by onCreate; back navigation also reads
     * further keys copied in from the optional saveData bundle.
     */
    private static final String KEY_SELECTED_ADDRESS = "selected_address";
    private static final String KEY_SELECTED_COORDINATES = "selected_coordinates";
    private static final String KEY_FLOW_TYPE = "arg_flow_type";
    private static final String KEY_FAVORITE_TYPE = "arg_favorite_type";


    private ActionBarController mActionBarController;
    private EditText mFavoriteNameEditText;
    private View mFragmentView;
    private String mFavoriteAddress;
    private Coordinates mFavoriteCoordinates;
    private String mCountryCode;
    private FavoriteType mFavoriteType;
    private TextView mFavoritePrimaryTextView;
    private TextView mFavoriteSecondaryTextView;
    private Button mDoneButton;
    private ImageView mBigFavoriteIcon;
    private TextView mFavoriteTypeName;

    /**
     * The provider and its bus are started and registered in onResume and released by
     * stopLocationProvider; mIsLocationProvider records whether they are active so the release
     * runs only once per resume.
     */
    private CombinedLocationProvider mLocationProvider;
    private EventBus mLocationProviderEventBus;
    private boolean mIsLocationProvider;
    private AddFavoriteViewModel mViewModel;
    private FlowType mFlowType;
    private MapViewModel mMapViewModel;

    /**
     * Empties the name field and reopens the keyboard on it so the user can type a new name at
     * once.
     */
    private View.OnClickListener mClearFavoriteNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearFavoriteNameEditText();
            showKeyboard(mFavoriteNameEditText);
        }
    };

    private View.OnClickListener mDoneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendFavorite();
        }
    };

    /**
     * Creates a new instance of this fragment.
     *
     * @param flowType         flow from which the fragment is opened.
     * @param favoriteType     Contains objectInformation required to prepare {@link AddFavoriteFragment}.
     * @param address          full address of selected place.
     * @param favoriteLocation coordinates of selected place.
     * @return fragment instance.
     */
    public static AddFavoriteFragment newInstance(FlowType flowType, FavoriteType favoriteType, String address,
            Coordinates favoriteLocation) {
        // Delegates with no extra data, so no back-navigation keys are stored in the arguments.
        return newInstance(flowType, favoriteType, address, favoriteLocation, null);

    }

    /**
     * Creates a new instance of this fragment.
     *
     * @param flowType         flow from which the fragment is opened.
     * @param favoriteType     Contains objectInformation required to prepare {@link AddFavoriteFragment}.
     * @param address          full address of selected place.
     * @param favoriteLocation coordinates of selected place.
     * @param saveData         field with all required data that need be save for back navigation.
     * @return fragment instance.
     */
    public static AddFavoriteFragment newInstance(FlowType flowType, FavoriteType favoriteType, String address,
            Coordinates favoriteLocation, Bundle saveData) {
        AddFavoriteFragment fragment = new AddFavoriteFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FLOW_TYPE, flowType);
        args.putSerializable(KEY_FAVORITE_TYPE, favoriteType);
        args.putString(KEY_SELECTED_ADDRESS, address);
        args.putParcelable(KEY_SELECTED_COORDINATES, favoriteLocation);
        if (saveData != null) {
            // Extra keys are merged after the required ones, so a saveData entry using one of the
            // four required keys overwrites it.
            args.putAll(saveData);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three-letter country code of the device locale, used to choose the distance format in
        // handleNewLocation.
        mCountryCode = Locale.getDefault().getISO3Country();

        mLocationProvider = new CombinedLocationProvider(getActivity());
        mLocationProviderEventBus = mLocationProvider.getEventBus();
        mViewModel = new AddFavoriteViewModel(getActivity());
        mMapViewModel = new MapViewModel(getActivity());

        Bundle arguments = getArguments();
        // Each required key must be present or creation fails with IllegalArgumentException;
        // without any arguments the fields are left unset.
        if (arguments != null) {
            if (!arguments.containsKey(KEY_SELECTED_ADDRESS)) {
                throw new IllegalArgumentException("Missing key in arguments: " + KEY_SELECTED_ADDRESS);
            }
            // The address is parsed as HTML and turned back into text, so markup is stripped and
            // entities are decoded before it is stored and saved.
            mFavoriteAddress = Html.fromHtml(arguments.getString(KEY_SELECTED_ADDRESS)).toString();
            if (!arguments.containsKey(KEY_SELECTED_COORDINATES)) {
                throw new IllegalArgumentException("Missing key in arguments: " + KEY_SELECTED_COORDINATES);
            }
            mFavoriteCoordinates = arguments.getParcelable(KEY_SELECTED_COORDINATES);

            if (!arguments.containsKey(KEY_FLOW_TYPE)) {
                throw new IllegalArgumentException("Missing key in arguments: " + KEY_FLOW_TYPE);
            }
            mFlowType = (FlowType) getArguments().getSerializable(KEY_FLOW_TYPE);

            if (!arguments.containsKey(KEY_FAVORITE_TYPE)) {
                throw new IllegalArgumentException("Missing key in arguments: " + KEY_FAVORITE_TYPE);
            }
            mFavoriteType = (FavoriteType) getArguments().getSerializable(KEY_FAVORITE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_favorite_fill_name_fragment, container, false);

        RelativeLayout detailsFrame = (RelativeLayout) rootView.findViewById(R.id.rl_favorite_details_frame);
        // The details section depends on the favourite type: home and work share one layout and
        // regular uses another, inflated straight into the frame.
        inflater.inflate(mFavoriteType.getDetailsLayoutRes(), detailsFrame, true);

        mFragmentView = rootView.findViewById(R.id.rl_fragment_layout);
        // mFragmentView is also the view passed to hideKeyboard before saving or navigating back.
        enableFocusForView(mFragmentView);

        mFavoriteNameEditText = (EditText) rootView.findViewById(R.id.et_favorite_name);
        // The name field and its clear button are wired only when the field exists in the layout;
        // the restored text is whatever onPause saved, or empty the first time.
        if (mFavoriteNameEditText != null) {
            mFavoriteNameEditText.setText(getFavoriteNameFromPreferences());
            mFavoriteNameEditText.setOnEditorActionListener(this);
            ImageButton clearFavoriteNameButton = (ImageButton) rootView.findViewById(R.id.btn_clear_favorite_name);
            clearFavoriteNameButton.setOnClickListener(mClearFavoriteNameListener);
        }

        mFavoritePrimaryTextView = (TextView) rootView.findViewById(R.id.tv_favorite_details_primary);
        mFavoriteSecondaryTextView = (TextView) rootView.findViewById(R.id.tv_favorite_details_secondary);

        mDoneButton = (Button) rootView.findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(mDoneButtonListener);

        mBigFavoriteIcon = (ImageView) rootView.findViewById(R.id.iv_big_favorite_icon);
        mFavoriteTypeName = (TextView) rootView.findViewById(R.id.tv_favorite_type_name);

        fillData();
        return rootView;
    }

    /**
     * Must run after all views are looked up, since both steps write into them.
     */
    private void fillData() {
        fillResourcesData();
        fillAddressData();
    }

    private void fillResourcesData() {
        mDoneButton.setText(mFavoriteType.getButtonTextRes());
        mBigFavoriteIcon.setImageResource(mFavoriteType.getFavoriteIconRes());
        int favoriteNameRes = mFavoriteType.getFavoriteNameRes();
        // Regular favourites carry 0 here, meaning no type label, so the label keeps its layout
        // text.
        if (favoriteNameRes != 0) {
            mFavoriteTypeName.setText(favoriteNameRes);
        }
    }

    private void fillAddressData() {
        // The primary line shows the standard form of the stored address, rendered as HTML again
        // for display.
        String primaryInfo = Address.getStandardAddress(mFavoriteAddress);
        mFavoritePrimaryTextView.setText(Html.fromHtml(primaryInfo));
    }

    @NonNull
    private String getFavoriteNameFromPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getString(SHARED_PREFERENCES_FAVORITE_NAME, "");
    }

    private void saveFavoriteNameToPreferences(String favoriteName) {
        // apply writes in the background, so onPause does not wait for the disk.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .edit()
                .putString(SHARED_PREFERENCES_FAVORITE_NAME, favoriteName)
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the provider and subscribes this fragment to LocationEvent posts; both are undone
        // by stopLocationProvider, at the latest in onPause.
        mLocationProvider.start();
        mLocationProviderEventBus.register(this);
        mIsLocationProvider = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the typed name so it reappears when the view is rebuilt; after sendFavorite has
        // cleared the field, an empty string is stored.
        if (mFavoriteNameEditText != null) {
            saveFavoriteNameToPreferences(mFavoriteNameEditText.getText().toString());
        }
        stopLocationProvider();
        mViewModel.unbind();
    }

    private void clearFavoriteNameEditText() {
        if (mFavoriteNameEditText != null) {
            mFavoriteNameEditText.setText("");
        }
    }

    private void stopLocationProvider() {
        // The flag lets this run both after the first fix and again in onPause without a second
        // unregister, which the Guava event bus rejects with an exception.
        if (mIsLocationProvider) {
            mLocationProviderEventBus.unregister(this);
            mLocationProvider.stop();
            mIsLocationProvider = false;
        }
    }

    private void sendFavorite() {
        hideKeyboard(mFragmentView);
        FavoriteWrapper favorite = null;
        // Each type takes its own save path; the default branch leaves favorite null, and that
        // null is passed on as is.
        switch (mFavoriteType) {
            case REGULAR: {
                favorite = addRegularFavorite();
                break;
            }
            case HOME: {
                favorite = addHomeFavorite();
                break;
            }
            case WORK: {
                favorite = addWorkFavorite();
                break;
            }
            default:
                break;
        }

        // The field is cleared before leaving so onPause stores an empty name rather than the one
        // just used.
        clearFavoriteNameEditText();

        // From the map flow the saved favourite goes to the home screen under FAVORITE_KEY; from
        // the places menu the back stack is popped to the places list.
        if (FlowType.ADD_FAVORITE_FROM_MAP == mFlowType) {
            Bundle favoriteBundle = new Bundle();
            favoriteBundle.putSerializable("FAVORITE_KEY", favorite);
            mActionBarController.goToHomeScreen(favoriteBundle);
        } else {
            mActionBarController.popBackStackToMyPlaces();
        }
    }

    private FavoriteWrapper addRegularFavorite() {
        final FavoriteWrapper favorite;
        String givenFavoriteName = mFavoriteNameEditText.getText().toString();
        if (givenFavoriteName.isEmpty()) {
            // Without a given name the first address line is used as the favourite name
            Iterable<String> addressElements = Splitter.on("\n").trimResults().split(mFavoriteAddress);
            // With an empty name, an address of "Street 1\nTown" gives the name "Street 1", and an
            // address without a newline uses the whole trimmed text; split always yields at least
            // one element, so next() has a value.
            favorite = mViewModel.addNewFavorite(mFavoriteCoordinates, mFavoriteAddress,
                    addressElements.iterator().next());
        } else {
            favorite = mViewModel.addNewFavorite(mFavoriteCoordinates, mFavoriteAddress, givenFavoriteName);
        }
        return favorite;
    }

    private FavoriteWrapper addHomeFavorite() {
        // Home and work ignore the typed name; only the coordinates and address are sent.
        return mMapViewModel.sendNewHomeLocationToCloud(mFavoriteCoordinates, mFavoriteAddress);
    }

    private FavoriteWrapper addWorkFavorite() {
        return mMapViewModel.sendNewWorkLocationToCloud(mFavoriteCoordinates, mFavoriteAddress);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActionBarController, otherwise attaching fails with a
        // message naming the activity.
        try {
            mActionBarController = (ActionBarController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title comes from the favourite type, and the action-bar separator is hidden on this
        // screen.
        setActionBarTitle();
        mActionBarController.showSeparator(false);
    }

    private void setActionBarTitle() {
        mActionBarController.setTitle(getResources().getString(mFavoriteType.getActionBarTitleRes()));
    }

    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent locationEvent) {
        Optional<Location> location = locationEvent.getLocation();
        // Only the map flow shows a distance; in the other flow, or while the fix is absent, the
        // secondary line is hidden and the provider keeps running until onPause.
        if (location.isPresent() && FlowType.ADD_FAVORITE_FROM_MAP == mFlowType) {
            Coordinates currentLocation = new Coordinates(location.get().getLatitude(),
                    location.get().getLongitude());
            // The distance from the current fix to the favourite is cut to an int before
            // formatting, so 1234.9 becomes 1234.
            double distance = MapUtils.getDistance(currentLocation.getLat(), currentLocation.getLon(),
                    mFavoriteCoordinates.getLat(), mFavoriteCoordinates.getLon());
            String favoriteDistance = UnitFormatHelper.getDistanceForLocale(getResources(), (int) distance,
                    mCountryCode);
            mFavoriteSecondaryTextView.setText(favoriteDistance);
            mFavoriteSecondaryTextView.setVisibility(View.VISIBLE);
            // One fix is enough, so the provider is stopped after the first distance is shown and
            // the text stays fixed from then on.
            stopLocationProvider();
        } else {
            mFavoriteSecondaryTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Saves on the key-down of a hardware Enter, or once for a soft-keyboard action that
        // carries no event, so the key-up does not save a second time; the action is always
        // reported as consumed.
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            sendFavorite();
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return onActionBarBackPressed();
    }

    @Override
    public boolean onActionBarBackPressed() {
        hideKeyboard(mFragmentView);
        boolean backEventHandledInFragment = false;

        // Only the map flow handles back itself by rebuilding what the home screen needs; the
        // other flow returns false so default back handling applies.
        if (mFlowType == FlowType.ADD_FAVORITE_FROM_MAP) {
            Bundle bundle = new Bundle();
            ContactBundle contactBundle = getArguments().getParcelable("BUNDLE-CONTACT-KEY");
            ArrayList<Parcelable> gpMarker = getArguments().getParcelableArrayList("GP-MARKER-KEY");
            Address address = (Address) getArguments().getSerializable("NKW-ADDRESS-BUNDLE-KEY");
            // Restores state in priority order: a contact together with its address, then map
            // markers, then just the favourite's coordinates; these keys come from the saveData
            // bundle given to newInstance.
            if (contactBundle != null) {
                bundle.putSerializable("NKW-ADDRESS-BUNDLE-KEY", address);
                bundle.putParcelable("BUNDLE-CONTACT-KEY", contactBundle);
            } else  if(gpMarker != null) {
                bundle.putParcelableArrayList("GP-MARKER-KEY", gpMarker);
            } else {
                bundle.putParcelable("arg_coordinates", mFavoriteCoordinates);

            }
            mActionBarController.goToHomeScreen(bundle);
            backEventHandledInFragment = true;
        }
        return backEventHandledInFragment;
    }

    /**
     * Decides where saving and back navigation lead and whether the distance line is shown.
     */
    public enum FlowType {
        ADD_FAVORITE_FROM_MAP,
        ADD_FAVORITE_FROM_MY_PLACES_MENU
    }

    /**
     * Per-type resources for the details layout, title, type label and big icon; every type shares
     * the same confirm button text, set in the constructor.
     */
    public enum FavoriteType {
        HOME(R.layout.include_home_work_favorite_details, R.string.tt_mobile_add_home_screen_title,
                R.string.tt_favorite_home, R.drawable.ic_list_home_big),
        WORK(R.layout.include_home_work_favorite_details, R.string.tt_mobile_add_work_screen_title,
                R.string.tt_favorite_work, R.drawable.ic_list_work_big),
        /**
         * 0 stands for no type label, which fillResourcesData skips.
         */
        REGULAR(R.layout.include_regular_favorite_details, R.string.tt_mobile_add_favorite_screen_title,
                0, R.drawable.ic_list_fav_big);

        @LayoutRes
        private final int mDetailsLayoutRes;
        @StringRes
        private final int mActionBarTitleRes;
        @StringRes
        private final int mFavoriteNameRes;
        @StringRes
        private final int mButtonTextRes;
        @DrawableRes
        private final int mFavoriteIconRes;

        FavoriteType(@LayoutRes int detailsLayoutRes, @StringRes int actionBarTitleRes, @StringRes int favoriteNameRes,
                @DrawableRes int favoriteIconRes) {
            mDetailsLayoutRes = detailsLayoutRes;
            mActionBarTitleRes = actionBarTitleRes;
            mFavoriteNameRes = favoriteNameRes;
            mButtonTextRes = R.string.tt_mobile_add_favorite_confirm_button;
            mFavoriteIconRes = favoriteIconRes;
        }

        public int getDetailsLayoutRes() {
            return mDetailsLayoutRes;
        }

        public int getActionBarTitleRes() {
            return mActionBarTitleRes;
        }

        public int getFavoriteNameRes() {
            return mFavoriteNameRes;
        }

        public int getButtonTextRes() {
            return mButtonTextRes;
        }

        public int getFavoriteIconRes() {
            return mFavoriteIconRes;
        }
    }

}
