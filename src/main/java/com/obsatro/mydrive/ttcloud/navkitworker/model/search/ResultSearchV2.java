/*
 * One entry of a V2 search result list, held in public fields; SearchResponseV2 reads type to
 * choose between building a Poi and an Address.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * SearchV2 results structure
 */

public class ResultSearchV2 {
    /**
     * Compared case-sensitively against "POI" and must be non-null when the entry is converted.
     */
    public String type;
    public String id;
    public double score;
    public double dist;
    public String info;
    public PoiSearchResponseV2 poi;
    public AddressSearchResponseV2 address;
    public PositionSearchResponseV2 position;

    @Override
    public String toString() {
        return "ResultSearchV2{" +
                "type=" + type +
                ", id=" + id +
                ", score=" + score +
                ", dist=" + dist +
                ", info=" + info +
                ", poi=" + poi +
                ", address=" + address +
                ", position=" + position +
                "}";
    }
}
