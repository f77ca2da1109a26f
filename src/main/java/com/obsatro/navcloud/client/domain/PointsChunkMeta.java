/*
 * Names a chunk by its hash alone. equals and hashCode use only the hash, which lets Track find a
 * chunk with indexOf by building a fresh instance from a bare hash.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Objects;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Describes one chunk of the points of a {@link Track}, identified by its hash.
 */
@ParametersAreNonnullByDefault
public class PointsChunkMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String hash;

    public PointsChunkMeta(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hash);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof PointsChunkMeta && Objects.equal(hash, ((PointsChunkMeta) other).hash);
    }

    @Override
    public String toString() {
        // Prints the bare hash, so a list of these prints as its hashes in brackets, for example
        // [a, b].
        return hash;
    }
}
