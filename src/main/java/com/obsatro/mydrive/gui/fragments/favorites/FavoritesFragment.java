/*
 * Screen listing the user's saved places. A FavoritesViewModel, bound in onResume and unbound in
 * onPause, delivers favorites through showFavorites, which rebuilds the adapter on the UI thread.
 * The list holds regular favorites, plus set-home and set-work placeholders when those are
 * missing, sorted home, work, then by name, with the LKCP favorite forced to the top. A
 * CombinedLocationProvider posts location events on its EventBus while resumed; the latest fix is
 * only stored and is used for distances the next time the list is rebuilt. Taps open the home
 * screen with the chosen favorite or a search screen for adding a place.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.list.LocationListAdapter;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.createaccount.CreateAccountFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LoginFragment;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.util.Set;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "FavoritesFragment")
public class FavoritesFragment
        extends Fragment
        implements FavoritesViewModel.Callback, View.OnClickListener {

    private ListView mListView;
    private View mListViewFooter;
    private Button mButtonLogin;
    private Button mButtonCreateAccount;
    private RelativeLayout mNotLoggedStateLayout;
    private LocationListAdapter<FavoriteWrapper> mAdapter;
    private Resources mResources;
    private FavoritesViewModel mViewModel;
    private Location mUserLocation;
    private EventBus mLocationProviderEventBus;
    private CombinedLocationProvider mLocationProvider;

    /**
     * Rows of type REGULAR carry a favorite and are handed to the home screen in a bundle under
     * FAVORITE_KEY; any other row is a placeholder and opens the search screen for it.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LocationListItem<FavoriteWrapper> item =
                            (LocationListItem<FavoriteWrapper>) mAdapter.getItem(position);

                    if (item.isTypeOf(LocationListItem.Type.REGULAR)) {
                        FavoriteWrapper favoriteWrapper = item.getRepresentedObject();
                        Bundle locationBundle = new Bundle();
                        locationBundle.putSerializable("FAVORITE_KEY", favoriteWrapper);
                        ((ActionBarController) getActivity()).goToHomeScreen(locationBundle);
                    } else {
                        showSearchFavoriteFragment(item);
                    }
                }
            };

    /**
     * Maps a placeholder row to the favorite type to add; a row of any other type reaches the
     * exception, so only placeholders may be passed.
     */
    private void showSearchFavoriteFragment(LocationListItem<FavoriteWrapper> aItem) {
        AddFavoriteFragment.FavoriteType itemType = null;
        if (aItem.isTypeOf(LocationListItem.Type.ADD_HOME)) {
            itemType = AddFavoriteFragment.FavoriteType.HOME;
        } else if (aItem.isTypeOf(LocationListItem.Type.ADD_WORK)) {
            itemType = AddFavoriteFragment.FavoriteType.WORK;
        } else {
            throw new IllegalStateException("Invalid LocatoinListsItem type");
        }

        showSearchFavoriteFragment(itemType);
    }

    private void showSearchFavoriteFragment(AddFavoriteFragment.FavoriteType aItemType) {
        // The host activity must implement ActionBarController, because navigation is done by
        // casting the activity to it.
        SearchFavoriteFragment searchFavoriteFragment =
                SearchFavoriteFragment.newInstance(aItemType);
        ((ActionBarController) FavoritesFragment.this.getActivity())
                .replaceFragment(searchFavoriteFragment);
    }

    /**
     * The footer under the list adds a place of the REGULAR type, not home or work.
     */
    private final View.OnClickListener mOnAddNewPlaceClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchFavoriteFragment(AddFavoriteFragment.FavoriteType.REGULAR);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("onCreate");
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; the view model is bound and unbound on each resume
        // and pause rather than recreated.
        mViewModel = new FavoritesViewModel(getActivity());
        mLocationProvider = new CombinedLocationProvider(getActivity());
        // The bus is fetched once, so the same instance is registered in onResume and unregistered
        // in onPause.
        mLocationProviderEventBus = mLocationProvider.getEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.favorites_fragment, container, false);

        // The adapter is recreated with every view, and mResources is set here before any list
        // item is built from it.
        mAdapter = new LocationListAdapter<>(getActivity(), R.layout.list_control_favorites);
        mResources = getResources();
        mNotLoggedStateLayout = (RelativeLayout) fragmentView.findViewById(R.id.vg_my_places);
        mListView = (ListView) fragmentView.findViewById(R.id.lv_favorites);
        mListViewFooter = fragmentView.findViewById(R.id.vg_favorites_footer);
        mListViewFooter.setOnClickListener(mOnAddNewPlaceClickListener);
        mButtonLogin = (Button) fragmentView.findViewById(R.id.btn_login_login);
        mButtonCreateAccount = (Button) fragmentView.findViewById(R.id.btn_create_account);
        mListView.setAdapter(mAdapter);
        mButtonLogin.setOnClickListener(this);
        mButtonCreateAccount.setOnClickListener(this);
        mListView.setOnItemClickListener(mOnItemClickListener);

        ((ActionBarController) getActivity()).setTitle(mResources.getString(R.string.tt_mobile_menu_myplaces));
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting the provider and registering on its bus lets handleNewLocation receive events
        // while the screen is resumed.
        mLocationProvider.start();
        mLocationProviderEventBus.register(this);

        if (!NavCloudHelper.getInstance(getActivity()).isLoggedIn()) {
        }
        // The not-logged-in layout stays hidden; the list is always shown
        mNotLoggedStateLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mListViewFooter.setVisibility(View.VISIBLE);

        // Binding comes last, after the views are made visible, since the view model's callback
        // fills the adapter.
        mViewModel.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Teardown mirrors onResume: unregister from the bus, stop the provider, then unbind the
        // view model.
        mLocationProviderEventBus.unregister(this);
        mLocationProvider.stop();
        mViewModel.unbind();
    }

    @Override
    public void onBound() {
    }

    /**
     * Location update handler.
     * @param aEvent recently produced location event.
     */
    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent aEvent) {
        try {
            // An absent location leaves the previous fix in place, and the list is not refreshed
            // here, so new distances appear only on the next rebuild.
            Optional<Location> optionalLocation = aEvent.getLocation();
            if (optionalLocation.isPresent()) {
                mUserLocation = optionalLocation.get();
            }
        } catch (Throwable ex) {
            Logger.e("Exception occurred: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void showFavorites(final Set<FavoriteWrapper> aFavorites) {
        // Adapter changes go through runOnUiThread, which runs the rebuild at once when called on
        // the UI thread and queues it otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FavoritesFragment.this.AddFavoritesToView(aFavorites);
            }
        });
    }

    private void AddFavoritesToView(final Set<FavoriteWrapper> aFavorites) {
        if (!NavCloudHelper.getInstance(getActivity()).isLoggedIn()) {
        }

        boolean homeOnList = false;
        boolean workOnList = false;
        FavoriteWrapper lkcpFavoriteWrapper = null;

        // Each call replaces the whole list, so the set passed in must hold every favorite to
        // show.
        mAdapter.clear();

        for (FavoriteWrapper lFavorite : aFavorites) {
            // An LKCP favorite is held back from the sort, and if several are flagged, only the
            // last one iterated is kept. It still counts towards the home and work flags below.
            if (lFavorite.isLKCP()) {
                lkcpFavoriteWrapper = lFavorite;
            } else {
                mAdapter.add(FavoriteLocationListItem.favoriteToListItem(lFavorite, mUserLocation, mResources));
            }
            if (lFavorite.isHome()) {
                homeOnList = true;
            }
            if (lFavorite.isWork()) {
                workOnList = true;
            }
        }

        // We show "Set home" and "Set work" only if the user has not set home and work yet.
        if (!homeOnList) {
            mAdapter.add(FavoriteLocationListItem.addHomeListItem(mResources));
        }
        if (!workOnList) {
            mAdapter.add(FavoriteLocationListItem.addWorkListItem(mResources));
        }

        // Sorting puts home and work rows, placeholders included, ahead of the rest; for example,
        // favorites Home, Gym, Bank and an LKCP car with no work set become Home, set-work
        // placeholder, Bank, Gym.
        mAdapter.sort(new FavoriteLocationListItem.FavoriteLocationListItemComparator());

        // add LKCP item if exists and position it on first place in list
        if (lkcpFavoriteWrapper != null) {
            // The LKCP row is inserted after sorting so the comparator cannot move it; the example
            // list becomes car, Home, set-work, Bank, Gym.
            mAdapter.insert(
                FavoriteLocationListItem.favoriteToListItem(lkcpFavoriteWrapper, mUserLocation, mResources),
                    0);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        Fragment fragmentToReplace;
        // Only the login and create-account buttons are routed here; any other view id is ignored.
        switch(id) {
            case R.id.btn_login_login:
                fragmentToReplace = new LoginFragment();
                ((ActionBarController) getActivity()).replaceFragment(fragmentToReplace);
                break;
            case R.id.btn_create_account:
                fragmentToReplace = new CreateAccountFragment();
                ((ActionBarController) getActivity()).replaceFragment(fragmentToReplace);
                break;
            default:
                break;
        }
    }
}
