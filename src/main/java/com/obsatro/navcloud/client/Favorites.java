package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.FavoriteState;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Collection of favorites.
 */
@ParametersAreNonnullByDefault
public class Favorites extends CrdtSet<Favorite, FavoriteState, Favorites> {
    
    /**
     * Empty set backing ROOT, so the root version of the tree holds no favorites.
     */
    private static final Set<FavoriteState> ROOT_ELEMENTS = ImmutableSet.of();
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Represents the root of the tree of all versions of favorites: all other
     * versions are derived from this one.
     */
    public static final Favorites ROOT = new Favorites(Favorites.ROOT_ELEMENTS, new Date(0), null);
    
    /**
     * The API entity type name.
     */
    public static final String ENTITY_TYPE = "favorites";
    
    /**
     * Used by the JSON deserializer. The result is always local; FavoritesCreator calls
     * makeNonLocal afterwards.
     */
    Favorites(Set<FavoriteState> favorites, Date timeStamp, @Nullable String tag) {
        super(favorites, timeStamp, tag, true);
    }
    
    /**
     * Constructs instance of Favorites.
     * 
     * @param value List of FavoriteState objects.
     * @param timeStamp Last modified time of the Favorites collection.
     * @param tag An opaque tag to identify the content, used for resolving updates between
     * multiple clients. It should be configured with the value received from the NavCloud backend.
     * @param isLocal - if true then the root was generated on the client side, if false -
     * on the server side.
     */
    protected Favorites(Set<FavoriteState> value, Date timeStamp, @Nullable String tag,
                        boolean isLocal) {
        // ImmutableSet.copyOf means later changes to the caller's set do not reach this instance.
        super(ImmutableSet.copyOf(value), timeStamp, tag, isLocal);
    }
    
    @Override
    protected Favorites copy(Set<FavoriteState> elements, Date timestamp, @Nullable String tag,
                             boolean isLocal) {
        return new Favorites(ImmutableSet.copyOf(elements), timestamp, tag, isLocal);
    }
    
    @Override
    protected Favorites copy(Set<FavoriteState> elements, Date timestamp, @Nullable String tag) {
        // This overload has no isLocal argument, so every copy made through it is local.
        return new Favorites(ImmutableSet.copyOf(elements), timestamp, tag, /* isLocal */true);
    }
    
    @Override
    protected Favorites copy() {
        // Keeps the elements, timestamp, tag and local flag of this instance unchanged.
        return new Favorites(getElements(), getTimeStamp(), getTag(), isLocal());
    }
    
    /**
     * @return The values of the current favorites collection state.
     * 
     * @deprecated Use {@link Favorites#getValues()} instead.
     */
    @Deprecated
    public Set<Favorite> getFavorites() {
        return getValues();
    }
    
    /**
     * @return the first HOME favorite found, or null.
     */
    @Nullable
    public Favorite getHome() {
        // Stops at the first match. If several values are home, the set's iteration order decides
        // which one is returned.
        Favorite home = null;
        
        Iterator<Favorite> iterator = getValues().iterator();
        
        while (home == null && iterator.hasNext()) {
            Favorite favorite = iterator.next();
            if (favorite.isHome()) {
                home = favorite;
            }
        }
        return home;
    }
    
    /**
     * @return the first WORK favorite found, or null.
     */
    @Nullable
    public Favorite getWork() {
        Favorite work = null;
        
        Iterator<Favorite> iterator = getValues().iterator();
        
        while (work == null && iterator.hasNext()) {
            Favorite favorite = iterator.next();
            if (favorite.isWork()) {
                work = favorite;
            }
        }
        return work;
    }
    
    /**
     * @return the first HOME favorite wrapped in FavoriteState (merge metadata), or null.
     */
    @Nullable
    public FavoriteState getHomeElement() {
        FavoriteState home = null;
        
        // Scans getElements rather than getValues, so the result carries the FavoriteState merge
        // metadata.
        Iterator<FavoriteState> iterator = getElements().iterator();
        
        while (home == null && iterator.hasNext()) {
            FavoriteState state = iterator.next();
            if (state.isHome()) {
                home = state;
            }
        }
        return home;
    }
    
    /**
     * @return the first WORK favorite wrapped in FavoriteState (merge metadata), or null.
     */
    @Nullable
    public FavoriteState getWorkElement() {
        FavoriteState work = null;
        
        // Same scan as getHomeElement, but for the work marker.
        Iterator<FavoriteState> iterator = getElements().iterator();
        
        while (work == null && iterator.hasNext()) {
            FavoriteState state = iterator.next();
            if (state.isWork()) {
                work = state;
            }
        }
        return work;
    }
    
    @Override
    public StringBuilder toPiiSafeStringBuilder() {
        StringBuilder result = super.toPiiSafeStringBuilder();
        // getValue() is cast through the raw Set type so its entries can be read as FavoriteState.
        for (FavoriteState favState : (Set<FavoriteState>) (Set) getValue()) {
            Favorite favorite = favState.getValue();
            // Location goes through toPiiSafeString. The other fields are appended as returned by
            // their getters.
            result.append("removed:").append(favState.isRemoved())
                  .append(", timeCorrectionNeeded: ").append(favState.isTimeCorrectionNeeded())
                  .append(", Favorite={ ").append("id: ").append(favorite.getId())
                  .append(", location: ").append(favorite.getLocation().toPiiSafeString())
                  .append(", creation: ").append(favorite.getCreation())
                  .append(", lastModified: ").append(favorite.getLastModified())
                  .append(", icon: ").append(favorite.getIcon())
                  .append(", color: ").append(favorite.getColor())
                  .append(", rank: ").append(favorite.getRank())
                  .append(", starred: ").append(favorite.isStarred()).append('}');
        }
        result.append(']');
        return result;
    }
}
