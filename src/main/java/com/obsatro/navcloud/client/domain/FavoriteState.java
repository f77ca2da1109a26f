/*
 * Wraps a Favorite as a CRDT element state, adding the removed and time-correction flags kept by
 * CrdtElementState. The superclass constructor hands the Favorite to setValue, and the accessors
 * here delegate to it. compareTo gives a total order, grouped by id first, for sorting competing
 * states of the same favorite.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class FavoriteState extends CrdtElementState<Favorite, FavoriteState> {
    private static final long serialVersionUID = 1L;
    /**
     * Set through setValue while the superclass constructor is still running; it has no
     * initializer, so nothing resets it to null once that constructor returns.
     */
    private Favorite favorite;

    /* package */ FavoriteState(Builder<Favorite,FavoriteState, Favorite.StateBuilder> builder) {
        // builder.value must already hold the Favorite, which Favorite.StateBuilder.build ensures.
        super(builder.removed, builder.timeCorrectionNeeded, builder.value);
    }

    /**
     * The favorite's last-modified time acts as the state's timestamp.
     */
    public long getTimestamp() {
        return getValue().getLastModified();
    }

    public boolean isHome() {
        return getValue().isHome();
    }

    public boolean isWork() {
        return getValue().isWork();
    }

    /**
     * Carries over the two flags that Favorite.copy leaves false.
     */
    public Favorite.StateBuilder copy() {
        return getValue().copy()
                .setRemoved(isRemoved())
                .setTimeCorrectionNeeded(isTimeCorrectionNeeded());
    }

    @Override
    public Favorite getValue() {
        return favorite;
    }

    @Deprecated
    public Favorite getFavorite() {
        return getValue();
    }

    /**
     * A null argument sorts before any state. Otherwise the id is compared first, then states not
     * needing time correction, then the older timestamp, then removed before present, and after
     * that the remaining fields. Example: same id and flags with timestamps 100 and 200, so the
     * 100 state is smaller. The address falls back to "", null rank, icon and color come first,
     * and labels are compared as sorted, comma-joined text, so {"b","a"} becomes "a,b". Attributes
     * play no part, so two states can compare as 0 while equals tells them apart.
     */
    @Override
    public int compareTo(@Nullable FavoriteState other) {
        if (other == null) {
            return 1;
        }

        final Favorite otherFavorite = other.getValue();

        final Location location = getValue().getLocation();
        final Location otherLocation = otherFavorite.getLocation();

        return ComparisonChain.start()
                .compare(getValue().getId(), otherFavorite.getId())
                .compareFalseFirst(isTimeCorrectionNeeded(), other.isTimeCorrectionNeeded())
                .compare(getTimestamp(), other.getTimestamp())
                .compareTrueFirst(isRemoved(), other.isRemoved())
                .compare(getValue().getName(), otherFavorite.getName())
                .compare(location.getLatitudeE6(), otherLocation.getLatitudeE6())
                .compare(location.getLongitudeE6(), otherLocation.getLongitudeE6())
                .compare(location.getAddress() != null ? location.getAddress() : "",
                        otherLocation.getAddress() != null ? otherLocation.getAddress() : "")
                .compareFalseFirst(getValue().isStarred(), otherFavorite.isStarred())
                .compare(getValue().getRank(), otherFavorite.getRank(), Ordering.natural().nullsFirst())
                .compare(getValue().getIcon(), otherFavorite.getIcon(), Ordering.natural().nullsFirst())
                .compare(getValue().getColor(), otherFavorite.getColor(), Ordering.natural().nullsFirst())
                .compare(
                        Joiner.on(",").join(
                                ImmutableSortedSet.copyOf(getValue().getLabels()).toArray()),
                        Joiner.on(",").join(
                                ImmutableSortedSet.copyOf(otherFavorite.getLabels()).toArray()))
                .compare(getValue().getCreation(), otherFavorite.getCreation())
                .result();

    }

    @Override
    void setValue(Favorite value) {
        favorite = value;
    }

    @Override
    public UUID getId() {
        return getValue().getId();
    }
}
