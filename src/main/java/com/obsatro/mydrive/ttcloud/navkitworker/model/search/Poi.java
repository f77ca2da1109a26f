package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * wraps geocode locate response.
 */
public class Poi extends Address implements Serializable {
    @Expose
    private PoiCategory category;

    @Expose
    private String name;

    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    @Expose
    String telephone;


    /**
     * Instantiates a new poi.
     */
    public Poi() {
    }

    /**
     * Gets the category.
     *
     * @return The category.
     */
    public PoiCategory getCategory() {
        return category;
    }

    /**
     * Gets the name.
     *
     * @return The name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * get telephone number
     * @return telephone
     */
    public String getTelephone() {
        return telephone;
    }
    /**
     * Sets the category.
     *
     * @param aCategory The category.
     */
    public void setCategory(PoiCategory aCategory) {
        category = aCategory;
    }

    /**
     * Sets the name.
     *
     * @param aName The name.
     */
    public void setName(String aName) {
        name = aName;
    }
    /**
     * Sets the telephone number.
     *
     * @param aTelephone The telephone number.
     */
    public void setTelephone(String aTelephone) {
        telephone = aTelephone;
    }
    @Override
    public int getIcon() {
        // Requires a non-null category and type, or this throws NullPointerException. The value
        // stored with setIcon is never read here.
        return getCategory().getType().getResourceId();
    }
}
