package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A recorded or imported track stored in the NavCloud Tracks service. Its points are stored in chunks, in order;
 * a chunk is identified by its hash.
 */
@ParametersAreNonnullByDefault
public class Track implements Serializable {

    /**
     * Builder class for {@link Track}.
     */
    public static class StateBuilder extends CrdtElementState.Builder<Track, TrackState, StateBuilder> {
        private final UUID id;
        @Nullable
        private String name;
        private long lastModified;
        private final long importedAt;
        private List<PointsChunkMeta> chunks;

        StateBuilder(UUID id, long importedAt, List<PointsChunkMeta> chunks) {
            this.id = Preconditions.checkNotNull(id);
            this.importedAt = importedAt;
            this.lastModified = importedAt;
            this.chunks = ImmutableList.copyOf(chunks);
        }

        public StateBuilder setName(@Nullable String name) {
            this.name = name;
            return self();
        }

        public StateBuilder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return self();
        }

        public StateBuilder setChunks(List<PointsChunkMeta> chunks) {
            this.chunks = ImmutableList.copyOf(chunks);
            return self();
        }

        @Override
        public TrackState build() {
            setValue(new Track(this));
            return new TrackState(this);
        }

        @Override
        protected StateBuilder self() {
            return this;
        }
    }

    private static final long serialVersionUID = 1L;

    private final UUID id;
    @Nullable
    private final String name;
    private final long lastModified;
    private final long importedAt;
    private final List<PointsChunkMeta> chunks;

    private Track(StateBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.lastModified = builder.lastModified;
        this.importedAt = builder.importedAt;
        this.chunks = builder.chunks;
    }

    public static StateBuilder stateBuilder(UUID id, long importedAt, List<PointsChunkMeta> chunks) {
        return new StateBuilder(id, importedAt, chunks);
    }

    public StateBuilder copy() {
        return new StateBuilder(id, importedAt, getChunks()).setName(name).setLastModified(lastModified);
    }

    public UUID getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getImportedAt() {
        return importedAt;
    }

    public List<PointsChunkMeta> getChunks() {
        return chunks == null ? ImmutableList.<PointsChunkMeta>of() : chunks;
    }

    private int indexOf(@Nullable String hash) {
        return hash == null ? -1 : getChunks().indexOf(new PointsChunkMeta(hash));
    }

    /**
     * @param lastSeenHash the hash of the last chunk the caller has, or {@code null} for none.
     * @return the hash of the chunk after it, or {@code null} if there is none.
     */
    @Nullable
    public String getNextHash(@Nullable String lastSeenHash) {
        final int next = indexOf(lastSeenHash) + 1;
        return next < getChunks().size() ? getChunks().get(next).getHash() : null;
    }

    /**
     * @return whether the hash is {@code null} (no chunk seen) or one of this track's chunks.
     */
    public boolean isValidHash(@Nullable String hash) {
        return hash == null || indexOf(hash) >= 0;
    }

    /**
     * @return whether a caller that has seen up to this hash has all chunks of the track.
     */
    public boolean isLastHash(@Nullable String hash) {
        return getNextHash(hash) == null && isValidHash(hash);
    }

    /**
     * @return a copy of this track whose chunks are this track's, followed by those of the other track it lacks.
     */
    public Track mergeChunks(Track other) {
        final List<PointsChunkMeta> merged = new ArrayList<>(getChunks());
        for (final PointsChunkMeta chunk : other.getChunks()) {
            if (!merged.contains(chunk)) {
                merged.add(chunk);
            }
        }
        return copy().setChunks(merged).build().getValue();
    }

    /**
     * Orders tracks by their number of chunks, then by the hashes of their chunks.
     */
    public int compareChunks(Track other) {
        int result = Integer.compare(getChunks().size(), other.getChunks().size());
        for (int i = 0; result == 0 && i < getChunks().size(); i++) {
            result = getChunks().get(i).getHash().compareTo(other.getChunks().get(i).getHash());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name, lastModified, importedAt, getChunks());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof Track)) {
            return false;
        }
        final Track track = (Track) other;
        return lastModified == track.lastModified && importedAt == track.importedAt
                && Objects.equal(id, track.id) && Objects.equal(name, track.name) && getChunks().equals(track.getChunks());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("lastModified", lastModified)
                .add("chunks", getChunks()).toString();
    }
}
