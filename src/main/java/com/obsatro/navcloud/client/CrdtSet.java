package com.obsatro.navcloud.client;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.obsatro.navcloud.client.domain.CrdtElementState;
import com.obsatro.navcloud.client.domain.NavCloudEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * CRDT set, which contains a set of {@link CrdtElementState}.
 *
 * @param <Entity>
 *      the type of entities contained.
 * @param <EntityState>
 *      the type of the element containing the entity and metadata.
 * @param <Crdt>
 *      the CRDT set containing elements of {@link EntityState}.
 */
public abstract class CrdtSet<Entity, EntityState extends CrdtElementState<Entity, EntityState>, Crdt extends CrdtSet<Entity, EntityState, Crdt>>
        extends NavCloudEntity<Set<EntityState>> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new CrdtSet or result of a merge of two CrdtSets.
     *
     * @param value     the collection stored by this CrdtSet.
     * @param timeStamp timestamp associated with this entity.
     * @param tag       tag associated with this entity.
     */
    protected CrdtSet(final Set<EntityState> value, final Date timeStamp, @Nullable final String tag, final boolean isLocal) {
        // Stores an immutable copy, so later changes to the caller's set do not leak in. A null
        // set or a null element throws NullPointerException.
        super(ImmutableSet.<EntityState>copyOf(value), timeStamp, tag, isLocal);
    }

    /**
     * @return the elements associated with this CrdtSet.
     */
    public Set<EntityState> getElements() {
        return getValue();
    }

    /**
     * Creates a new merged CrdtSet, with elements from this CrdtSet and the provided elements.
     *
     * @param others provided elements.
     * @return a new merged CrdtSet.
     * @see {@link #merge(Crdt)}
     */
    @SuppressWarnings("unchecked")
    public Crdt merge(@Nullable final EntityState... others) {
        // A null array yields an unchanged copy. A null element inside the array makes copyOf
        // throw.
        return others == null ? copy() : merge(ImmutableSet.copyOf(others));
    }

    /**
     * Creates a new merged CrdtSet, with elements from this CrdtSet and the provided CrdtSet.
     *
     * @param other provided CrdtSet.
     * @return a new merged CrdtSet.
     * @see {@link #merge(Crdt)}
     */
    @SuppressWarnings("unchecked")
    public Crdt merge(@Nullable final Crdt other) {
        return other == null ? copy() : merge(other.getElements());
    }

    /**
     * @param elements all the elements that are involved with the merge.
     * @return EntityState the entity element that is picked to represent the others.
     */
    protected EntityState converge(final Collection<EntityState> elements) {
        // Picks the greatest state by natural ordering, so EntityState must be Comparable. Merge
        // calls this only for groups of two or more.
        return Collections.max(elements);
    }

    /**
     * Creates a new merged CrdtSet, with elements from this CrdtSet and the provided CrdtSet. Every element inside of the merged set is unique
     * with respect to its Id. When there are several elements with a certain Id, the element picked by {@link #converge(Collection)} will
     * be in the merged set.
     *
     * @param others provided CrdtSet.
     * @return a new merged CrdtSet.
     */
    @SuppressWarnings("unchecked")
    public Crdt merge(@Nullable final Set<EntityState> others) {
        if (others == null) {
            return copy();
        }

        // A lazy union: a state equal in both sets appears once, so identical states never reach
        // converge.
        final Sets.SetView<EntityState> allElements = Sets.union(getElements(), others);
        // Groups states by id. A null state or a null id throws NullPointerException.
        final ImmutableMap<UUID, Collection<EntityState>> mapById = Multimaps.index(allElements, new Function<EntityState, UUID>() {
            @Override
            public UUID apply(final EntityState input) {
                return Preconditions.checkNotNull(input).getId();
            }
        }).asMap();

        // A lazy view: converge runs for each id when the values are copied below.
        final Map<UUID, EntityState> mergeResult = Maps.transformEntries(mapById,
                new Maps.EntryTransformer<UUID, Collection<EntityState>, EntityState>() {
            @Override
            public EntityState transformEntry(final UUID key, final Collection<EntityState> value) {
                final Collection<EntityState> multiMap = Preconditions.checkNotNull(value);
                final EntityState entry;

                // Single-state groups skip converge, so subclasses overriding it always receive at
                // least two states.
                if (multiMap.size() > 1) {
                    entry = converge(multiMap);
                } else {
                    entry = multiMap.iterator().next();
                }
                return entry;
            }
        });
        // Timestamp and tag come from this set, and the other set's metadata is dropped. The
        // subclass copy decides the local flag.
        return copy(ImmutableSet.copyOf(mergeResult.values()), getTimeStamp(), getTag());
    }

    /**
     * @param otherCrdtSet another CrdtSet to use in the diff operation.
     * @return this CrdtSet merged with otherCrdtSet minus otherCrdtSet.
     */
    @SuppressWarnings("unchecked")
    public Crdt diff(@Nullable final Crdt otherCrdtSet) {
        if (otherCrdtSet == null) {
            return copy();
        }

        // To take the latest versions of all elements into account, the diff is done with the merge result of this CrdtSet and the given
        // CrdtSet.
        final Crdt mergeResult = merge(otherCrdtSet);
        // Keeps merged states that are not equal to one in otherCrdtSet. Example: if this set has
        // id A at version 2 and the other has A at version 1, the merge keeps version 2, so A
        // remains in the diff. If both hold version 2, A drops out.
        final Sets.SetView<EntityState> onlyThisElements = Sets.difference(mergeResult.getElements(), otherCrdtSet.getElements());
        return copy(onlyThisElements, getTimeStamp(), getTag());
    }

    /**
     * @see java.util.Set#isEmpty()
     */
    public boolean isEmpty() {
        return getElements().isEmpty();
    }

    /**
     * @return values from the set that aren't flagged as removed.
     */
    public Set<Entity> getValues() {
        final ImmutableSet.Builder<Entity> builder = ImmutableSet.builder();
        for (final EntityState state : getElements()) {
            // Removed states stay in getElements so they still take part in merges. Only this view
            // hides them.
            if (!state.isRemoved()) {
                builder.add(state.getValue());
            }

        }
        return builder.build();
    }

    /**
     * @return a copy of this set without the local flag.
     */
    @SuppressWarnings("unchecked")
    Crdt makeNonLocal() {
        // Elements, timestamp and tag are unchanged. Only the local flag becomes false.
        return copy(getElements(), getTimeStamp(), getTag(), false);
    }

    /**
     * Copy this CrdtSet, used for {@link #merge(Crdt)} when no data is supplied for merging.
     *
     * @return a copy of this CrdtSet.
     */
    @SuppressWarnings("unchecked")
    protected abstract Crdt copy();

    /**
     * Copies CrdtSet to have a different timestamp and tag, the values are provided by the elements.
     *
     * @param elements  a result set.
     * @param timeStamp the timestamp to use.
     * @param tag       the tag to use.
     * @return a new CrdtSet based on the client CrdtSet with a different timestamp and tag.
     */
    protected abstract Crdt copy(final Set<EntityState> elements, final Date timeStamp, final String tag);

    /**
     * Copies CrdtSet to have a different timestamp, tag and localFlag, the values are provided by the elements.
     *
     * @param elements  a result set.
     * @param timeStamp the timestamp to use.
     * @param tag       the tag to use.
     * @param isLocal   the new isLocal property.
     * @return a new CrdtSet based on the client CrdtSet with a different timestamp and tag.
     */
    protected abstract Crdt copy(final Set<EntityState> elements, final Date timeStamp, final String tag, final boolean isLocal);

}
