/*
 * Models a saved place and the builder that produces its CRDT state. A caller gets a StateBuilder
 * from stateBuilder or copy, sets fields on it, then calls build, which first creates the
 * immutable Favorite and then wraps it in a FavoriteState along with the removed and
 * time-correction flags. The Favorite copies labels and attributes into immutable collections, so
 * later changes to the builder never reach it. Home and work favorites are told apart from the
 * rest only by their fixed identifiers. Equality and hashing cover every field.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.client.json.JsonNotEmptyString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This class represents a favorite place which is stored in the NavCloud Favorites service. <br>
 * It contains a {@link Location} of the favorite place, and the {@link UUID} which can uniquely identify a {@link
 * Favorite} at the service.
 */
@ParametersAreNonnullByDefault
public class Favorite implements Serializable {

    /**
     * Builder class for {@link Favorite}.
     *
     */
    public static class StateBuilder extends CrdtElementState.Builder<Favorite, FavoriteState, StateBuilder> {
        /**
         * Once the constructor has checked it, id stays non-null because setHome and setWork only
         * swap in constants.
         */
        private UUID id;
        private String name;
        private long creation;
        private long lastModified;
        private Location location;
        private boolean starred;
        /**
         * Starts as an empty mutable set, so addLabel works without calling setLabels first.
         */
        private Set<String> labels = new HashSet<>();
        /**
         * rank, icon and color stay null unless set; toString omits them then, and FavoriteState
         * ordering puts null first.
         */
        private @Nullable Integer rank;
        private @Nullable String icon;
        private @Nullable String color;
        private Map<String, String> attributes = new HashMap<>();

        /**
         * name must be non-empty (IllegalArgumentException), and id and location must be non-null
         * (NullPointerException); creation and lastModified are not checked.
         */
        protected StateBuilder(UUID id, String name, long creation, long lastModified, Location location) {
            // Strings.isNullOrEmpty rejects both null and "".
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
            this.id = Preconditions.checkNotNull(id);
            this.name = name;
            this.creation = creation;
            this.lastModified = lastModified;
            this.location = Preconditions.checkNotNull(location);
        }

        public StateBuilder setName(String name) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
            this.name = name;
            return self();
        }

        public StateBuilder setLocation(Location location) {
            this.location = Preconditions.checkNotNull(location);
            return self();
        }

        public StateBuilder setCreation(long creation) {
            this.creation = creation;
            return self();
        }

        public StateBuilder setLastModified(long lastModified){
            this.lastModified = lastModified;
            return self();
        }

        public StateBuilder setStarred(boolean starred) {
            this.starred = starred;
            return self();
        }

        /**
         * Keeps the caller's set itself, so a later addLabel adds into that same set and needs it
         * to be mutable.
         */
        public StateBuilder setLabels(Set<String> labels) {
            this.labels = labels;
            return self();
        }

        /**
         * Takes null as well; copy passes null when the source favorite has no rank.
         */
        public StateBuilder setRank(Integer rank) {
            this.rank = rank;
            return self();
        }

        public StateBuilder setIcon(String icon) {
            this.icon = icon;
            return self();
        }

        public StateBuilder setColor(String color) {
            this.color = color;
            return self();
        }

        /**
         * Keeps the caller's map itself, so a later addAttribute writes into that map.
         */
        public StateBuilder setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
            return self();
        }

        /**
         * Duplicates collapse because labels are a set, so adding "a" twice leaves one "a".
         */
        public StateBuilder addLabel(String label) {
            this.labels.add(label);
            return self();
        }

        public StateBuilder addAttribute(String key, String value) {
            this.attributes.put(key, value);
            return self();
        }

        /**
         * Overwrites whatever id the builder was given, making isHome true on the built Favorite.
         */
        public StateBuilder setHome() {
            this.id = HOME_ID;
            return self();
        }

        /**
         * Overwrites whatever id the builder was given, making isWork true on the built Favorite.
         */
        public StateBuilder setWork() {
            this.id = WORK_ID;
            return self();
        }

        @Override
        public FavoriteState build() {
            // The value has to be stored on the builder before FavoriteState is constructed,
            // because that constructor reads builder.value; reversing the two lines would build a
            // state around the previous value, or around null on the first call.
            setValue(new Favorite(this));
            // Each call builds a fresh Favorite from the builder's current fields, so one builder
            // can produce several independent states.
            return new FavoriteState(this);
        }

        @Override
        protected StateBuilder self() {
            return this;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Fixed identifiers marking the home and work favorites; setHome/setWork assign them and
     * isHome/isWork compare against them.
     */
    private static final UUID HOME_ID = UUID.fromString("403a9039-7f58-474a-bbdc-06e7b5f526db");
    private static final UUID WORK_ID = UUID.fromString("36c52bf1-764f-4301-8b0e-b469b0c9e537");

    private final
    UUID id;

    @JsonNotEmptyString
    private final String name;

    private final Location location;
    private final long lastModified;
    private final long creation;
    private final boolean starred;
    private final Set<String> labels;
    private final Integer rank;
    private final String icon;
    private final String color;
    private final Map<String, String> attributes;


    /**
     * ImmutableSet.copyOf and ImmutableMap.copyOf throw on null labels, keys or values, so the
     * builder's collections must hold none.
     */
    protected Favorite(StateBuilder stateBuilder) {
        this.id = stateBuilder.id;
        this.name = stateBuilder.name;
        this.location = stateBuilder.location;
        this.lastModified = stateBuilder.lastModified;
        this.creation = stateBuilder.creation;
        this.starred = stateBuilder.starred;
        this.labels = ImmutableSet.copyOf(stateBuilder.labels);
        this.rank = stateBuilder.rank;
        this.icon = stateBuilder.icon;
        this.color = stateBuilder.color;
        this.attributes = ImmutableMap.copyOf(stateBuilder.attributes);
    }

    /**
     * Public entry point to the protected builder constructor; the same argument checks apply.
     */
    public static StateBuilder stateBuilder(UUID id, String name, long creation, long lastModified, Location location) {
        return new StateBuilder(id, name, creation, lastModified, location);
    }

    /**
     * @return the Unique Identifier of this {@link Favorite}.
     */
    public UUID getId() {
        return id;
    }

    /**
     * @return the {@link Location} of this {@link Favorite}
     */
    public Location getLocation() {
        return location;
    }

    /**
     * @return the non-empty {@link String} containing the name of the favorite place the
     * {@link Location} refers to.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the creation time of the {@link Favorite}.
     */
    public long getCreation() {
        return creation;
    }

    /**
     * @return the last modification time of the {@link Favorite}.
     */
    public long getLastModified() {
        // FavoriteState uses this value as its timestamp for ordering.
        return lastModified;
    }

    /**
     * @return {@code true} when the Favorite is starred, {@code false} when it is not considered to be a starred
     * favorite.
     */
    public boolean isStarred() {
        return starred;
    }

    public boolean isHome() {
        // id is never null here, so this cannot throw.
        return id.equals(HOME_ID);
    }

    public boolean isWork() {
        return id.equals(WORK_ID);
    }

    /**
     * @return the set of labels associated with this {@link Favorite}. Labels are considered to be unique within a
     * single Favorite.
     */
    public Set<String> getLabels() {
        return labels;
    }

    /**
     * @return the {@link Integer} representing the ranking of this {@link Favorite} within its group
     */
    @Nullable
    public Integer getRank() {
        return rank;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Favorite) && equals((Favorite) obj);
    }

    @Override
    public int hashCode() {
        // Covers the same eleven fields as equals(Favorite), so equal favorites hash alike.
        return Objects.hashCode(id, name, location, icon, creation, lastModified, color, labels, rank, starred, attributes);
    }

    /**
     * Objects.equal on the primitive fields compares boxed values, which gives the same result as
     * ==.
     */
    public boolean equals(Favorite obj) {
        return this == obj ||
                (obj != null &&
                        Objects.equal(id, obj.id) &&
                        Objects.equal(name, obj.name) &&
                        Objects.equal(location, obj.location) &&
                        Objects.equal(icon, obj.icon) &&
                        Objects.equal(creation, obj.creation) &&
                        Objects.equal(lastModified, obj.lastModified) &&
                        Objects.equal(color, obj.color) &&
                        Objects.equal(labels, obj.labels) &&
                        Objects.equal(rank, obj.rank) &&
                        Objects.equal(starred, obj.starred) &&
                        Objects.equal(attributes, obj.attributes));
    }

    @Override
    public String toString() {
        // The location's own toString includes its address, so that goes into this text too.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("location", location)
                .add("creation", creation)
                .add("lastModified", lastModified)
                .add("icon", icon)
                .add("color", color)
                .add("rank", rank)
                .add("starred", starred)
                .add("labels", labels)
                .add("attributes", attributes)
                .omitNullValues()
                .toString();
    }

    /**
     * Gives a builder that produces an equal Favorite until it is changed. Location is rebuilt
     * from the same latitude, longitude and address, and labels and attributes are copied into
     * mutable collections so addLabel and addAttribute work without touching this instance. The
     * removed and time-correction flags stay false; FavoriteState.copy fills them in.
     */
    public StateBuilder copy() {
        return new StateBuilder(id, name, creation, lastModified, new Location(location.getLatitudeE6(), location.getLongitudeE6(), location.getAddress()))
                .setIcon(icon)
                .setColor(color)
                .setRank(rank)
                .setStarred(starred)
                .setLabels(new HashSet<>(labels))
                .setAttributes(new HashMap<>(attributes));
    }
}
