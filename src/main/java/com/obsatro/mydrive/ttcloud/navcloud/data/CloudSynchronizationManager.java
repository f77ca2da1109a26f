/*
 * Keeps one shared view of the user's favorites, calculated route and current destination in step
 * with a NavCloud EventBus, and passes every change to the registered SynchronizationListener
 * objects. The first registerListener call stores the bus, subscribes this object (sticky) and the
 * FavoritesManager to it, and replays the current state to the new listener. Removing the last
 * listener tears all of that down and drops the bus. Destination changes from the app or the head
 * unit are merged into the sticky ActiveRoute on the bus, pushed to listeners through
 * updateActiveRouteChange, and persisted as Gson JSON in the default SharedPreferences, from which
 * the constructor restores them.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.android.ChangeType;
import com.obsatro.navcloud.client.android.UpdateHelper;
import com.obsatro.navcloud.client.domain.Location;
import com.obsatro.navcloud.client.domain.Route;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * A synchronization manager allowing a single entity (e.g. App, Head Unit) to work with the NavCloud
 * in a consistent manner (i.e. request appropriate registrations, unregister once no longer used).
 * Other entities that are interested in the manager work (e.g. Activity, Service) can register
 * themselves  as listeners by implementing the SynchronizationListener.
 */
@Log(tag = "CloudSynchronizationManager")
public class CloudSynchronizationManager {

    /**
     * Preference key holding the Gson JSON of the last applied ActiveRoute; onLogout removes it.
     */
    private static final String STORED_ACTIVE_ROUTE_KEY = "stored_active_route_key";


    private final Context context;
    private final FavoritesManager favoritesManager;
    private final FavoriteListener favoriteListener;
    /**
     * Copy-on-write list, so each dispatch loop iterates a snapshot and a listener may unregister
     * from inside a callback without disturbing the loop.
     */
    private final CopyOnWriteArrayList<SynchronizationListener> synchronizationListeners;
    private final RoutePersistanceModel routePersistanceModel;
    private final Gson mGson;
    private final SharedPreferences mSharedPref;
    /**
     * Last ActiveRoute applied through updateActiveRouteChange, restored from preferences at
     * construction and cleared by onLogout; getDestination prefers it over the helper's last
     * update.
     */
    private ActiveRoute mActiveRoute;
    /**
     * Created on registration and nulled on unregistration, so updateActiveRouteChange and the
     * helper fallbacks in getDestination and getDestinationAddress need an active registration.
     */
    private UpdateHelper<ActiveRoute> activeRouteHelper;
    /**
     * Set by each registerListener call and reset to null once no listener remains; the sync
     * methods read sticky events from it, so they need a registered listener.
     */
    private EventBus cloudEventBus = null;
    /**
     * Destination last received from the head unit, null when the head unit cleared it;
     * shouldUpdateHU compares against it.
     */
    private Coordinates mHuCoordinates;
    /**
     * Timestamp handed to newly bound listeners; it stays null until a sync call sets it.
     */
    private Date mDestinationTimeStamp = null;

    private boolean isRegisteredToCloud = false;

    public CloudSynchronizationManager( Context context ) {
        this.context = context;
        favoritesManager = new FavoritesManager(context);
        favoriteListener = new FavoriteListener();
        synchronizationListeners = new CopyOnWriteArrayList<>();
        routePersistanceModel = new RoutePersistanceModel(context);
        mGson = new Gson();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Restoring the route here lets the first registration replay the persisted destination to
        // listeners.
        mActiveRoute = loadActiveRoute();
    }

    public EventBus getCloudEventBus() {
        return cloudEventBus;
    }

    /**
     * Registers the listener and the EventBus used to talk to the cloud.
     */
    public void registerListener( EventBus eventBus, SynchronizationListener listener ) {
        Preconditions.checkNotNull(eventBus);
        Preconditions.checkNotNull(listener);

        // The latest bus is stored on every call, but registerToCloud only subscribes on the first
        // one, so a different bus passed later is stored without being subscribed to.
        cloudEventBus = eventBus;
        synchronizationListeners.add(listener);

        favoritesManager.addOnFavoritesChangedListener(favoriteListener);
        // The new listener is already in the list, so a destination replayed by registerToCloud
        // reaches it as well as the full snapshot sent next.
        registerToCloud();
        sendUpdateOnListenerBind(listener);
    }

    public void unregisterListener( SynchronizationListener listener ) {
        Preconditions.checkNotNull(listener);
        synchronizationListeners.remove(listener);

        // Teardown happens only when the last listener leaves; until then the bus and favorites
        // subscriptions stay active.
        if (!isAnyListenerActive()) {
            favoritesManager.removeOnFavoritesChangedListener(favoriteListener);
            // Must run before the bus is nulled, because unregisterFromCloud unsubscribes from
            // that bus.
            unregisterFromCloud();
            cloudEventBus = null;
        }
    }

    /**
     * Gives a newly bound listener the current favorites, the stored route, and the destination
     * with its timestamp; the address is passed as null here.
     */
    private void sendUpdateOnListenerBind( SynchronizationListener listener ) {
        listener.favoritesUpdated(favoritesManager.getLocalFavorites());
        listener.routeUpdated(routePersistanceModel.getActiveRoute());
        listener.destinationUpdated(getDestination(), getDestinationTimeStamp(), null);
    }


    private void unregisterFromCloud() {
        if (isRegisteredToCloud) {
            cloudEventBus.unregister(this);
            favoritesManager.unregisterFromNavCloud();
            isRegisteredToCloud = false;
            activeRouteHelper = null;
        }
    }

    private void registerToCloud() {
        if (!isRegisteredToCloud) {
            // The helper has to exist before the replay below, since updateActiveRouteChange
            // records the route in it.
            activeRouteHelper = new UpdateHelper<>();

            // A route restored from preferences is replayed so that listeners and the helper start
            // from it.
            if (mActiveRoute != null) {
                updateActiveRouteChange(mActiveRoute);
            }

            // Listen to results of requests.
            cloudEventBus.registerSticky(this);
            favoritesManager.registerToNavCloud(cloudEventBus);
            isRegisteredToCloud = true;
        }
    }

    public FavoriteWrapper addFavorite( FavoriteType type, Coordinates coordinates, @Nullable String
            address, String favoriteName ) {
        return favoritesManager.addFavorite(type, coordinates, address, favoriteName);
    }

    public void removeFavorite( FavoriteWrapper favorite ) {
        favoritesManager.removeFavorite(favorite.getFavorite());
    }

    public void updateFavoriteAddress( Coordinates location, String address ) {
        Optional<FavoriteWrapper> favoriteWrapperOptional = findFavorite(location);

        // Lookup is an exact key match in the favorites map, so the coordinates must equal the
        // stored ones; with no match nothing changes.
        if (favoriteWrapperOptional.isPresent()) {
            FavoriteWrapper favoriteWrapper = favoriteWrapperOptional.get();
            favoritesManager.updateFavoriteAddress(favoriteWrapper.getFavorite(), address);
        }
    }

    public Optional<FavoriteWrapper> getHomeFavorite() {
        return favoritesManager.getHomeLocation();
    }

    public FavoriteWrapper setHomeFavorite( final Coordinates coordinates, @Nullable String address ) {
        return favoritesManager.addFavorite(FavoriteType.HOME, coordinates, address, null);
    }

    public Optional<FavoriteWrapper> getWorkFavorite() {
        return favoritesManager.getWorkLocation();
    }

    public Map<Coordinates, FavoriteWrapper> getFavorites() {
        return favoritesManager.getFavoritesMap();
    }

    public Optional<FavoriteWrapper> findFavorite( final Coordinates coordinate ) {
        return Optional.fromNullable(getFavorites().get(coordinate));
    }

    public FavoriteWrapper setWorkFavorite( Coordinates coordinates, @Nullable String address ) {
        return favoritesManager.addFavorite(FavoriteType.WORK, coordinates, address, null);
    }

    public void clearRoute() {
        Logger.d("clearRoute");
        routePersistanceModel.clearActiveRoute();
        // Listeners receive an absent route so they can drop the one they hold.
        sendRouteCalculatedEventToListeners(Optional.<CalculateRouteResponse>absent());
    }

    public Optional<CalculateRouteResponse> getRoute() {
        return routePersistanceModel.getActiveRoute();
    }

    /**
     * Uses the cached route when present and otherwise the helper's last update; that fallback
     * needs an active registration because the helper is null without one. The result is absent
     * when neither holds a destination.
     */
    public Optional<Coordinates> getDestination() {
        Optional<Coordinates> destination;

        if (mActiveRoute != null) {
            destination = createCoordinatesFromActiveRoute(mActiveRoute);
        } else {
            destination = createCoordinatesFromActiveRoute(activeRouteHelper.getLastUpdate());
        }

        return destination;
    }

    public Optional<Date> getDestinationTimeStamp() {
        return Optional.fromNullable(mDestinationTimeStamp);
    }

    /**
     * Same source order as getDestination; the result is null when there is no destination or its
     * address attribute does not parse.
     */
    public String getDestinationAddress() {
        String address;

        if (mActiveRoute != null) {
            address = getAddressFromActiveRoute(mActiveRoute);
        } else {
            address = getAddressFromActiveRoute(activeRouteHelper.getLastUpdate());
        }

        return address;
    }

    /**
     * Builds a NavCloud Location in millionths of a degree, e.g. latitude 52.5 becomes 52500000
     * and longitude -0.25 becomes -250000. With an address, the Location also carries
     * FavoriteAddress JSON.
     */
    private static Location createLocation( Coordinates coordinate, @Nullable String address ) {
        double latitudeE6 = coordinate.latitude * 1000000;
        double longitudeE6 = coordinate.longitude * 1000000;

        Location location;
        if (address != null) {
            FavoriteAddress favoriteAddress = new FavoriteAddress(address);
            // Overrides the NKW origin that the FavoriteAddress constructor sets.
            favoriteAddress.setOrigin(FavoriteAddress.LBS);
            // The country code is normalised first so that Locale can resolve it, e.g. UK becomes
            // GB before the ISO3 lookup.
            String countryCode = adjustCountryCode(Address.getCountryCode(address));
            try {
                Locale locale = new Locale("", countryCode);
                favoriteAddress.setCountryCodeISO3(locale.getISO3Country());
            } catch (MissingResourceException ex) {
                Logger.w("setDestination() could not find iso3 for: " + countryCode);
            }

            // Coordinates are stored as E6 integers; the cast truncates the fraction
            location = new Location((int) latitudeE6, (int) longitudeE6, favoriteAddress.toJson());
            Logger.d("favoriteAddress.toJson(): " + favoriteAddress.toJson());
        } else {
            location = new Location((int) latitudeE6, (int) longitudeE6);
        }
        return location;
    }


    // Empty coordinates will remove destination,
    // Not empty coordinates will update as well as address if specified
    public void syncDestinationFromApp( @Nullable Coordinates coordinate, @Nullable String address,
            @Nullable Date timestamp ) {
        Logger.i("syncDestinationFromApp " + coordinate + " " + address + " " + timestamp);
        Route route;

        // A Route without a destination clears the destination on the cloud side.
        if (coordinate == null ) {
            route = new Route();
        } else {
            Location location = createLocation(coordinate, address);
            route = new Route(location);
        }

        // The new route is built on the latest sticky ActiveRoute, so one must already be posted
        // on the bus before this call.
        ActiveRoute previousActiveRoute = cloudEventBus.getStickyEvent(ActiveRoute.class);
        ActiveRoute newActiveRoute = previousActiveRoute.withRouteData(route);

        // Without a given timestamp the current time is used, so the stored timestamp and the
        // route's timestamp always match on this path.
        if (timestamp == null) {
            mDestinationTimeStamp = new Date();
            newActiveRoute = newActiveRoute.withTimestamp(mDestinationTimeStamp.getTime());
        } else {
            mDestinationTimeStamp = timestamp;
            newActiveRoute = newActiveRoute.withTimestamp(mDestinationTimeStamp.getTime());
        }

        // Listeners and persistence are updated before the post.
        updateActiveRouteChange(newActiveRoute);
        // Posted as a wrapper with the head-unit-only flag false; sticky events are kept per
        // class, so this post does not replace the sticky ActiveRoute read above.
        cloudEventBus.postSticky(new ActiveRouteWrapper(newActiveRoute));
    }

    /**
     * This method do same operation as {@link #syncDestinationFromApp(Coordinates, String, Date)} with exception, it will
     * not propagate new destination back to head unit. It should be used for destination received from head unit.
     */
    public void syncDestinationFromHeadUnit( @Nullable Coordinates coordinates,
            @Nullable String address, @Nullable Date timestamp ) {
        Logger.i("syncDestinationFromHeadUnit " + coordinates + " " + address + " " + timestamp);
        Route route;

        if (coordinates == null) {
            route = new Route();
        } else {
            Location location = createLocation(coordinates, address);
            route = new Route(location);
        }

        ActiveRoute previousActiveRoute = cloudEventBus.getStickyEvent(ActiveRoute.class);
        ActiveRoute newActiveRoute = previousActiveRoute.withRouteData(route);

        // Unlike the app path, a missing timestamp keeps the previous route's timestamp while
        // mDestinationTimeStamp becomes null.
        if (timestamp != null) {
            newActiveRoute = newActiveRoute.withTimestamp(timestamp.getTime());
        }

        // Remembering the head unit's coordinates lets shouldUpdateHU tell whether a later
        // destination differs from what the head unit already has.
        mHuCoordinates = coordinates;
        mDestinationTimeStamp = timestamp;
        updateActiveRouteChange(newActiveRoute);

        // Posting the bare ActiveRoute replaces the sticky one that the next sync call builds on.
        cloudEventBus.postSticky(newActiveRoute);
    }


    /**
     * EventBus calls this on the main thread, and it forwards cloud failures to every listener as
     * CLOUD errors.
     */
    public void onEventMainThread( NavCloudCommunicationException communicationException ) {
        sendCloudExceptionEventToListeners(communicationException, SynchronizationListener.ErrorSource.CLOUD);
    }

    /**
     * Only logs, and requires the route to carry a timestamp because getTime is called on it.
     */
    public void onEventMainThread( ActiveRoute activeRoute ) {
        Logger.i("onEventMainThread ActiveRoute: " + activeRoute +
                ",: " + activeRoute.getTimeStamp().getTime());
    }

    /**
     * One of logic to decide if update HU destination is valid.
     */
    private boolean shouldUpdateHU( ActiveRoute activeRoute ) {
        boolean shouldUpdate = false;
        Location destination = activeRoute.getRouteData().getDestination();
        // When both are absent nothing needs updating; when exactly one is present an update is
        // needed.
        if (mHuCoordinates != null || destination != null) {
            if (mHuCoordinates == null && destination != null ||
                    mHuCoordinates != null && destination == null) {
                shouldUpdate = true;
            } else {
                // Both values are compared in truncated millionths of a degree. A difference above
                // 1 on either axis, e.g. 52000003 against 52000001, counts as a new destination,
                // while 1 or less is treated as the same place.
                int latDiff = (int) (mHuCoordinates.getLat() * 1000000 - destination.getLatitudeE6());
                int longDiff = (int) (mHuCoordinates.getLon() * 1000000 - destination.getLongitudeE6());

                if (Math.abs(latDiff) > 1 || Math.abs(longDiff) > 1) {
                    shouldUpdate = true;
                }
            }
        }
        return shouldUpdate;
    }


    private boolean isAnyListenerActive() {
        return !synchronizationListeners.isEmpty();
    }

    private static boolean hasDestinationData( ActiveRoute activeRoute ) {
        // Null-safe at each step, so callers may pass null or a route without route data.
        return activeRoute != null
                && activeRoute.getRouteData() != null
                && activeRoute.getRouteData().getDestination() != null;
    }

    private static boolean hasDestinationTimeStampData( ActiveRoute activeRoute ) {
        return activeRoute != null
                && activeRoute.getTimeStamp() != null;
    }

    protected void updateActiveRouteChange( ActiveRoute activeRoute ) {
        // Records the route as the helper's last update, notifies listeners, and only then caches
        // and persists it. A listener calling getDestination during the callback therefore still
        // sees the previously cached route, if one was cached.
        activeRouteHelper.assumeLastUpdate(activeRoute, true);

        Optional<Coordinates> destination = createCoordinatesFromActiveRoute(activeRoute);
        Optional<Date> destinationTimeStamp = createTimeStampFromActiveRoute(activeRoute);
        String address = getAddressFromActiveRoute(activeRoute);

        sendDestinationEventToListeners(destination, destinationTimeStamp, address);
        mActiveRoute = activeRoute;
        storeActiveRoute(activeRoute);
    }

    private static String getAddressFromActiveRoute( ActiveRoute activeRoute ) {
        String address;
        // Reads the destination's address attribute as FavoriteAddress JSON; the result is null
        // when there is no destination or it does not parse.
        if (hasDestinationData(activeRoute)) {
            Location location = activeRoute.getRouteData().getDestination();
            address = FavoriteAddress.parseAddressFromJson(location.getAddress());
        } else {
            address = null;
        }
        return address;
    }

    private static Optional<Coordinates> createCoordinatesFromActiveRoute( ActiveRoute activeRoute ) {
        Optional<Coordinates> destination;
        if (hasDestinationData(activeRoute)) {
            Location location = activeRoute.getRouteData().getDestination();
            // Converts E6 integers back to degrees, e.g. 52500000 becomes 52.5.
            Coordinates currentDestinationCoordinates =
                    new Coordinates(location.getLatitudeE6() / (double) 1000000,
                            location.getLongitudeE6() / (double) 1000000);
            destination = Optional.of(currentDestinationCoordinates);
        } else {
            destination = Optional.<Coordinates>absent();
        }
        return destination;
    }

    private static Optional<Date> createTimeStampFromActiveRoute( ActiveRoute activeRoute ) {
        Optional<Date> destinationTimeStamp;
        if (hasDestinationTimeStampData(activeRoute)) {
            destinationTimeStamp = Optional.of(activeRoute.getTimeStamp());
        } else {
            destinationTimeStamp = Optional.<Date>absent();
        }
        return destinationTimeStamp;
    }

    private boolean isDuplicatedNavCloudActiveRouteChange( final ActiveRoute activeRoute ) {
        // True when the helper does not classify the change as METADATA_AND_VALUE.
        return !isNotMinorChange(activeRoute);
    }

    private boolean isNotMinorChange( final ActiveRoute activeRoute ) {
        // Without a previous update every change counts as a real one
        if (activeRouteHelper.getLastUpdate() == null) {
            activeRouteHelper.getChangeType(activeRoute);
            return true;
        }
        // Only a METADATA_AND_VALUE change counts as real; any other change type is treated as
        // minor.
        return activeRouteHelper.getChangeType(activeRoute) == ChangeType.METADATA_AND_VALUE;
    }

    public void sendCloudExceptionEventToListeners( final Exception exception,
            final SynchronizationListener.ErrorSource errorSource ) {
        // Public, so errors from other sources can also reach every listener with their
        // ErrorSource.
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.errorOccurred(exception, errorSource);
        }
    }

    private void sendRouteCalculatedEventToListeners( final Optional<CalculateRouteResponse>
                                                              routeWrapperOptional ) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.routeUpdated(routeWrapperOptional);
        }
    }

    private void sendDestinationEventToListeners( final Optional<Coordinates> location,
            final Optional<Date> destinationTimeStamp, @Nullable String address ) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.destinationUpdated(location, destinationTimeStamp, address);
        }
    }

    private void sendFavoritesEventToListeners( final Set<FavoriteWrapper> favoriteLocations ) {
        for (SynchronizationListener listener : synchronizationListeners) {
            listener.favoritesUpdated(favoriteLocations);
        }
    }

    private static String adjustCountryCode( final String countryCode ) {
        // Maps UK to GB and passes every other code through; switching on a String requires
        // non-null input.
        String adjustedCode = countryCode;
        switch (adjustedCode) {
            case "UK":
                adjustedCode = "GB";
                break;
            default:
                break;
        }

        return adjustedCode;
    }

    private ActiveRoute loadActiveRoute() {
        ActiveRoute activeRoute = null;
        String activeRouteString = mSharedPref.getString(STORED_ACTIVE_ROUTE_KEY, null);
        // The result is null when nothing or an empty string is stored.
        if (activeRouteString != null && !activeRouteString.isEmpty()) {
            activeRoute = mGson.fromJson(activeRouteString, ActiveRoute.class);
        }
        return activeRoute;
    }

    private void storeActiveRoute( ActiveRoute activeRoute ) {
        String activeRouteString = mGson.toJson(activeRoute);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(STORED_ACTIVE_ROUTE_KEY, activeRouteString);
        // apply writes in the background, so the caller is not blocked on disk.
        editor.apply();
    }


    public void onLogout() {
        // Clears the cached route, the stored route and the stored favorites, and resets the
        // helper's last update when registered; listeners and the bus registration are left as
        // they are.
        mActiveRoute = null;
        mSharedPref.edit().remove(STORED_ACTIVE_ROUTE_KEY).remove(FavoritesManager.STORED_FAVORITES_KEY).apply();
        if (activeRouteHelper != null) {
            activeRouteHelper.assumeLastUpdate(null, false);
        }
    }

    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    /* Enum describing the supported favorite location types.
 *
 * HOME: The single home favorite.
 * WORK: The single work favorite.
 * REGULAR: Favorite location that is not HOME or WORK related.
 */
    public enum FavoriteType {
        HOME,
        WORK,
        REGULAR
    }

    /**
     * Callbacks run directly on the thread that triggers the change, one listener after another in
     * registration order.
     */
    public interface SynchronizationListener {
        /**
         * Within this class only CLOUD is reported, from the bus exception handler.
         */
        enum ErrorSource {CLOUD, NKW, DEVICE_SEND_ERROR}

        void errorOccurred( Exception error, final ErrorSource errorSource );

        void routeUpdated( final Optional<CalculateRouteResponse> routeWrapper );

        void destinationUpdated( final Optional<Coordinates> location,
                final Optional<Date> destinationTimeStamp, @Nullable String address );

        void favoritesUpdated( final Set<FavoriteWrapper> favoriteLocations );
    }

    /**
     * Added on every registerListener call and removed when the last listener leaves; it fans
     * favorites changes out to all listeners.
     */
    private class FavoriteListener implements FavoritesManager.OnFavoritesChangedListener {
        @Override
        public void onFavoritesChanged( final Set<FavoriteWrapper> favorites ) {
            sendFavoritesEventToListeners(favorites);
        }
    }
}
