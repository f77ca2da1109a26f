/*
 * Holds one nullable value that can be read and replaced after construction; the no-argument
 * constructor starts it at null, and nothing is synchronized.
 */
package com.obsatro.navcloud.client.android.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A class that can change which value it points to.
 */
@NotThreadSafe
public class MutableReference<T> {
    @Nullable
    private T ref;

    public MutableReference() {
        this(null);
    }

    public MutableReference(@Nullable T object) {
        ref = object;
    }

    public T getReference() {
        return ref;
    }

    public void setReference(@Nullable T object) {
        ref = object;
    }
}
