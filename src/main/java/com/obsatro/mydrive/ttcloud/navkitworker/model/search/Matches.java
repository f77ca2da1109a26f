/*
 * Groups a search response's total match count with its address and POI lists, which Gson fills
 * through the @Expose fields. The lists start empty rather than null, but a JSON null or a setter
 * can still leave them null. totalMatches is stored as given and is never checked against the list
 * sizes.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * wraps the matches of a search response: addresses and POIs.
 */
public class Matches {
    @Expose
    private int totalMatches;
    @Expose
    private List<Address> addresses = new ArrayList<>();
    @Expose
    private List<Poi> pois = new ArrayList<>();

    public int getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(int aTotalMatches) {
        totalMatches = aTotalMatches;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here.
     */
    public void setAddresses(List<Address> aAddresses) {
        addresses = aAddresses;
    }

    public List<Poi> getPois() {
        return pois;
    }

    public void setPois(List<Poi> aPois) {
        pois = aPois;
    }

    @Override
    public String toString() {
        return "Matches{"
                + "totalMatches=" + totalMatches
                + ", addresses=" + addresses
                + ", pois=" + pois
                + '}';
    }
}
