/*
 * Immutable value describing a POI file in the account. It holds id, name, size, optional content
 * type and hash, and whether the file is marked removed. equals and hashCode compare all six
 * fields, so two descriptions of the same id are unequal once any field differs. The class is
 * Serializable with a fixed serialVersionUID.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A POI file (OV2) stored in the user's NavCloud account.
 */
@ParametersAreNonnullByDefault
public class POIFile implements Serializable {
    /**
     * A fixed number stops Java serialization from deriving one from the class shape, so a
     * recompiled class with the same fields still reads earlier streams.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final long size;
    @Nullable
    private final String contentType;
    @Nullable
    private final String hash;
    /**
     * Part of equality, so the same file before and after being marked removed compares unequal.
     */
    private final boolean removed;

    public POIFile(String id, String name, long size, @Nullable String contentType, @Nullable String hash, boolean removed) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.contentType = contentType;
        this.hash = hash;
        this.removed = removed;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    @Nullable
    public String getHash() {
        return hash;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, which keeps the hash codes of equal files equal.
        return Objects.hashCode(id, name, size, contentType, hash, removed);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof POIFile)) {
            return false;
        }
        POIFile file = (POIFile) other;
        // size and removed are primitives and compared with ==. The nullable strings go through
        // Objects.equal, so two nulls count as equal.
        return Objects.equal(id, file.id) && Objects.equal(name, file.name) && size == file.size
                && Objects.equal(contentType, file.contentType) && Objects.equal(hash, file.hash) && removed == file.removed;
    }

    @Override
    public String toString() {
        // contentType is left out of the text although equals compares it, so two files that print
        // alike may still be unequal.
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("size", size)
                .add("hash", hash).add("removed", removed).toString();
    }
}
