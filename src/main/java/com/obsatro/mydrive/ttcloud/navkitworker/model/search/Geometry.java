/*
 * Serializable holder for a search result's center, whose field carries Gson's @Expose so that
 * serialization honouring the annotation includes it.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * wraps the geometry of an address.
 */
public class Geometry implements Serializable {
    @Expose
    private Center center;

    public Center getCenter() {
        return center;
    }

    public void setCenter(Center aCenter) {
        center = aCenter;
    }
}
