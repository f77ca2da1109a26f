/*
 * Holds the merged set of favorites, combines it with sets arriving on a NavCloud EventBus and
 * with local edits, and persists it in the default SharedPreferences as one JSON string per
 * favorite state. Every change goes through updateData, which stores the new set, rebuilds the
 * coordinate map, recomputes home and work, notifies listeners and then saves, in that order.
 * Local add, remove and address updates each build one FavoriteState, merge it into the current
 * set, apply it, and post the merged set sticky on the bus. The constructor loads the saved set;
 * registerToNavCloud must run before any local edit, as edits post to the bus.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.FavoriteState;
import com.obsatro.navcloud.client.domain.Location;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import nl.sylevia.commons.logging.Logger;

public class FavoritesManager  {

    /**
     * Subclass that lets code in this package, such as FavoriteWrapper.getStateBuilder, create
     * favorite state builders.
     */
    public static class FavoriteBuilder extends Favorite.StateBuilder {
        FavoriteBuilder(UUID id, String name, long creation, long lastModified, Location location) {
            super(id, name, creation, lastModified, location);
        }
    }

    public interface OnFavoritesChangedListener {
        void onFavoritesChanged(Set<FavoriteWrapper> localFavorites);
    }

    private final Context mContext;

    private final SharedPreferences mSharedPref;
    private final Gson mGson;
    private final Resources mResources;

    // events coming from data that can listened to..
    private final Set<OnFavoritesChangedListener> mFavoritesListeners = new HashSet<>();

    // NavCloud data..
    private EventBus mNCEventBus;

    /**
     * Null until the first load or update and reset to null on unregister; mergeFavorites and the
     * edit methods start from Favorites.ROOT in that case.
     */
    private Favorites mLocalFavorites;

    /**
     * Home and work are exposed both as LiveData for observers and as Optional fields for direct
     * reads; both are recomputed on each update.
     */
    private final MutableLiveData<FavoriteWrapper> mHome = new MutableLiveData<>();
    private final MutableLiveData<FavoriteWrapper> mWork = new MutableLiveData<>();
    private Optional<FavoriteWrapper> mHomeLocation;
    private Optional<FavoriteWrapper> mWorkLocation;

    // this map is used to quickly look up whether a coordinate is present as a Favorite
    private final Map<Coordinates, FavoriteWrapper> mCoordinateFavoriteMap = new HashMap<>();

    public FavoritesManager(Context context) {
        mContext = context;
        mResources = context.getResources();

        mHomeLocation = Optional.absent();
        mWorkLocation = Optional.absent();

        mGson = new Gson();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // load previously fetched favorites
        loadFavorites();
    }

    //region NavCloud events
    public void registerToNavCloud(EventBus cloudEventBus){

        Preconditions.checkNotNull(cloudEventBus);
        // Sticky registration delivers the most recent sticky Favorites event to onEventMainThread
        // straight away.
        mNCEventBus = cloudEventBus;
        // make the Sticky..
        mNCEventBus.registerSticky(this);
        Logger.d("registerToNavCloud");
    }

    public void unregisterFromNavCloud(){
        // Only the in-memory set and the coordinate map are dropped; home, work, listeners and the
        // saved preferences keep their values.
        mNCEventBus.unregister(this);
        mLocalFavorites  = null;
        mNCEventBus = null;
        mCoordinateFavoriteMap.clear();
        Logger.d("unregisterFromNavCloud");
    }

    /**
     * Eventhandler for Favorites that gets
     * set when any changes in NavCloud happen.
     * @param navCloudFavorites  favorites returned when there are changes.
     */
    public void onEventMainThread(Favorites navCloudFavorites) {

        // EventBus calls this method on the main thread because of its name; the checks here only
        // choose what to log.
        if (navCloudFavorites == null || navCloudFavorites.isEmpty() || navCloudFavorites.getValues() == null) {
            Logger.w("onEventMainThread NO favorites!");
        } else {
            Logger.d("onEventMainThread number of favorites: " + navCloudFavorites.getValues().size());
        }
        if (!NavCloudHelper.getInstance(mContext).isLoggedIn()) {
        }

        // Updating only when the merge changes the favorites also means a set this manager posted
        // itself comes back as a no-op instead of triggering another notify and save.
        if (mLocalFavorites != null) {
            // now we compare the local favs with the ones from NC..
            Favorites navCMergedFavorites = mLocalFavorites.merge(navCloudFavorites);
            if (navCMergedFavorites != null &&
                    !navCMergedFavorites.getFavorites().equals(mLocalFavorites.getFavorites())) {
                updateData(navCMergedFavorites);
            }
        } else {
            // With no local set yet, the incoming set is merged into the empty root and applied as
            // is.
            updateData(Favorites.ROOT.merge(navCloudFavorites));
        }
    }

    /*
    * All data updates should be set through here.
    * */
    private void updateData(Favorites favorites) {
        // Failures are logged and rethrown, so a failing step stops the later steps.
        try {
            if (favorites == null || favorites.isEmpty() || favorites.getValues() == null) {
                Logger.d("updateData NO favorites!");
            } else {
                Logger.d("updateData number of favorites:  " + favorites.getValues().size());
            }
            // Assigned first because every following step reads mLocalFavorites; saving comes
            // last, after listeners have seen the new set.
            mLocalFavorites = favorites;

            updateCoordinatesFavoritesMap();
            checkHomeLocation();
            checkWorkLocation();

            notifyListeners();
            storeFavorites();
        } catch (Throwable e) {
            Logger.e(e, "Exception occurred: ");
            throw e;
        }
    }

    /**
     * Returns the internal map itself, which is cleared and refilled on every update.
     */
    public Map<Coordinates, FavoriteWrapper> getFavoritesMap() {
        Logger.d("getFavoritesMap LKCP?? number of favorites: " + mCoordinateFavoriteMap.size());
        return mCoordinateFavoriteMap;
    }

    /*
    * Merges one new favorite state into the local favorites.
    */
    private Favorites mergeFavorites(FavoriteState newFavoriteState) {
        if (mLocalFavorites == null) {
            return Favorites.ROOT.merge(newFavoriteState);
        } else {
            return mLocalFavorites.merge(newFavoriteState);
        }
    }

    public void removeFavorite(final Favorite favorite) {
        // Removal is a new state of the same id with the removed flag set and fresh timestamps,
        // merged like any other edit.
        FavoriteState updatedFavoriteState = new FavoriteWrapper(favorite)
                .getStateBuilder()
                .setRemoved(true)
                .build();
        Favorites updatedFavorites = mergeFavorites(updatedFavoriteState);
        updateData(updatedFavorites);
        // Posting sticky lets NavCloud and any later subscriber pick up the merged set.
        mNCEventBus.postSticky(updatedFavorites);
    }

    public FavoriteWrapper addFavorite(CloudSynchronizationManager.FavoriteType favoriteType,
                                       Coordinates coordinates, @Nullable String address,
                                       String name) {
        long currentTime = new Date().getTime();
        Location location;
        // The address is stored as FavoriteAddress JSON, which FavoriteWrapper parses back when it
        // is built.
        if (address != null) {
            // Degrees are scaled to E6 and truncated, e.g. 52.370216 becomes 52370216.
            location = new Location(
                    (int) (coordinates.getLat() * 1E6),
                    (int) (coordinates.getLon() * 1E6),
                    new FavoriteAddress(address).toJson());
        } else {
            location = new Location(
                    (int) (coordinates.getLat() * 1E6),
                    (int) (coordinates.getLon() * 1E6));
        }
        // The placeholder name is always replaced in the switch below.
        FavoriteBuilder newFavoriteBuilder =
                new FavoriteBuilder(UUID.randomUUID(), "placeholder",
                        currentTime, currentTime, location);
        newFavoriteBuilder.setStarred(true);
        // HOME and WORK use the localized labels and ignore the name argument; any other type uses
        // the name, or a no-name label when it is null or empty.
        switch (favoriteType) {
            case HOME:
                newFavoriteBuilder.setHome();
                newFavoriteBuilder.setName(mResources.getString(R.string.tt_favorite_home));
                break;
            case WORK:
                newFavoriteBuilder.setWork();
                newFavoriteBuilder.setName(mResources.getString(R.string.tt_favorite_work));
                break;
            default:
                if (TextUtils.isEmpty(name)) {
                    newFavoriteBuilder.setName(mResources.getString(R.string.tt_mobile_add_favorite_no_name));
                } else {
                    newFavoriteBuilder.setName(name);
                }
                break;
        }

        FavoriteState favoriteState = newFavoriteBuilder.build();

        Favorites updatedFavorites = null;
        if (mLocalFavorites == null) {
            updatedFavorites = Favorites.ROOT.merge(favoriteState);
        } else {
            updatedFavorites = mLocalFavorites.merge(favoriteState);
        }
        updateData(updatedFavorites);
        mNCEventBus.postSticky(updatedFavorites);


        // The returned wrapper is a new object built from the created state, separate from the one
        // placed in the coordinate map.
        return new FavoriteWrapper(favoriteState.getValue());
    }

    /**
     * Keeps the favorite's E6 coordinates, replaces only the encoded address and stamps the
     * current time as last modified.
     */
    public void updateFavoriteAddress(Favorite favorite, String address) {
        long millis = new Date().getTime();
        String encodedAddress = new FavoriteAddress(address).toJson();
        Location newLocation = new Location(
                favorite.getLocation().getLatitudeE6(),
                favorite.getLocation().getLongitudeE6(),
                encodedAddress);
        FavoriteState newFavoriteState = favorite
                .copy()
                .setLastModified(millis)
                .setLocation(newLocation)
                .build();
        Favorites updatedFavorites = null;
        if (mLocalFavorites == null) {
            updatedFavorites = Favorites.ROOT.merge(newFavoriteState);
        } else {
            updatedFavorites = mLocalFavorites.merge(newFavoriteState);
        }
        updateData(updatedFavorites);
        mNCEventBus.postSticky(updatedFavorites);
    }
    //endregion

    public Optional<FavoriteWrapper> getHomeLocation() {
        return mHomeLocation;
    }

    public Optional<FavoriteWrapper> getWorkLocation() {
        return mWorkLocation;
    }

    public LiveData<FavoriteWrapper> getHome() {
        return mHome;
    }

    public LiveData<FavoriteWrapper> getWork() {
        return mWork;
    }

    /**
     * Keys are the rounded coordinates from FavoriteWrapper, so the caller must pass coordinates
     * rounded the same way for a hit.
     */
    public Optional<FavoriteWrapper> getFavorite(Coordinates coordinates) {
        FavoriteWrapper favoriteWrapper = mCoordinateFavoriteMap.get(coordinates);
        return Optional.fromNullable(favoriteWrapper);
    }

    private void checkHomeLocation() {
        if (mLocalFavorites != null) {
            // The first favorite flagged as home wins; any later home favorite is ignored.
            for (Favorite fav : mLocalFavorites.getFavorites()) {
                if (fav.isHome()) {
                    mHomeLocation = Optional.of(new FavoriteWrapper(fav));
                    // Posts only when the wrapper differs by backing Favorite, so observers are
                    // not woken for an unchanged home.
                    if (!Objects.equals(mHome.getValue(), mHomeLocation.orNull())) {
                        mHome.postValue(mHomeLocation.orNull());
                    }
                    return;
                }
            }
            // With no home favorite, null is posted each time, even if the value is already null.
            mHomeLocation = Optional.absent();
            mHome.postValue(mHomeLocation.orNull());
        } else {
            mHomeLocation = Optional.absent();
            mHome.postValue(mHomeLocation.orNull());
        }
    }

    private void checkWorkLocation() {
        if (mLocalFavorites != null) {
            for (Favorite fav : mLocalFavorites.getFavorites()) {
                if (fav.isWork()) {
                    mWorkLocation = Optional.of(new FavoriteWrapper(fav));
                    if (!Objects.equals(mWork.getValue(), mWorkLocation.orNull())) {
                        mWork.postValue(mWorkLocation.orNull());
                    }
                    return;
                }
            }
            mWorkLocation = Optional.absent();
            mWork.postValue(mWorkLocation.orNull());
        } else {
            mWorkLocation = Optional.absent();
            mWork.postValue(mWorkLocation.orNull());
        }
    }

    /*
    ** Listener for Local Favorites Changed events.
    */
    public void addOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        // A HashSet holds listeners, so adding the same listener twice registers it once.
        mFavoritesListeners.add(listener);
    }

    public void removeOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        mFavoritesListeners.remove(listener);
    }

    private void notifyListeners() {
        for (OnFavoritesChangedListener listener :  mFavoritesListeners) {
            // Each listener gets its own freshly built set of new wrappers.
            listener.onFavoritesChanged(getLocalFavorites());
        }
    }
    public Set<FavoriteWrapper> getLocalFavorites() {
        // New wrappers are created on each call; equality is by backing Favorite, so duplicates
        // collapse in the set.
        Set<FavoriteWrapper> localFavorites = new HashSet<>();
        if (mLocalFavorites != null) {
            Set<Favorite> storedFavorites = mLocalFavorites.getValues();
            for (Favorite favorite : storedFavorites) {
                localFavorites.add(new FavoriteWrapper(favorite));
            }
        }

        Logger.d("getLocalFavorites LKCP: " + localFavorites.size());
        return localFavorites;
    }

    private void updateCoordinatesFavoritesMap() {
        // Rebuilt from scratch; two favorites that round to the same coordinates leave only the
        // later one in the map.
        mCoordinateFavoriteMap.clear();
        if (mLocalFavorites != null) {
            for (Favorite favorite : mLocalFavorites.getFavorites()) {
                FavoriteWrapper favoriteWrapper = new FavoriteWrapper(favorite);
                mCoordinateFavoriteMap.put(favoriteWrapper.getCoordinates(), favoriteWrapper);
            }
        }
    }

    //Local preferences
    static final String STORED_FAVORITES_KEY = "stored_favorites_key";

    private void loadFavorites() {
        // Each string is the Gson JSON of one FavoriteState as written by storeFavorites.
        Set<String> favoritesStr = mSharedPref.getStringSet(STORED_FAVORITES_KEY, null);
        if (favoritesStr != null && !favoritesStr.isEmpty()) {
            Set<FavoriteState> loadedFavoritesSet = new HashSet<>();
            for (String favStr : favoritesStr) {
                FavoriteState favState = mGson.fromJson(favStr, FavoriteState.class);
                loadedFavoritesSet.add(favState);
            }
            // Loaded states are merged into the empty root, and updateData then writes the same
            // set back to preferences.
            Favorites loadedFavorites = Favorites.ROOT.merge(loadedFavoritesSet);
            if (loadedFavorites != null) {
                updateData(loadedFavorites);
            }
        }
    }

    private void storeFavorites() {
        Set<String> favStrs = new HashSet<>();
        // Requires mLocalFavorites to be set, which updateData guarantees by assigning it before
        // calling this.
        Set<FavoriteState> favoritesState = mLocalFavorites.getElements();
        for (FavoriteState fav : favoritesState) {
            favStrs.add(mGson.toJson(fav));
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putStringSet(STORED_FAVORITES_KEY, favStrs);
        // apply writes to disk in the background, so a failed write is not reported here.
        editor.apply();
    }

}
