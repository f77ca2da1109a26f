package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * wraps the category of a POI: its name and the type id it is classified by.
 */
public class PoiCategory implements Serializable {
    @Expose
    private String name;
    @Expose
    private String typeID;

    public void setName(String aName) {
        name = aName;
    }

    public void setTypeID(String aTypeID) {
        typeID = aTypeID;
    }

    /**
     * @return the type matching the type id, {@link PoiCategoryType#General} if none does.
     */
    public PoiCategoryType getType() {
        return PoiCategoryType.getPoiCategoryFromRestKey(typeID);
    }
}
