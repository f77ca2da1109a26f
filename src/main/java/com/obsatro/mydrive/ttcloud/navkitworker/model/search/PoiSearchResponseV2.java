/*
 * Plain public-field holder for the POI part of a V2 search result; SearchResponseV2.createPoi
 * reads the name, the phone, and the code and first name of the first classification.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.util.List;

/**
 * Holds a PoiSearch API v2.0 response data
 */

public class PoiSearchResponseV2 {

    public List<String> categories;
    /**
     * createPoi reads only element 0 here and element 0 of its names, so an empty list there
     * throws IndexOutOfBoundsException.
     */
    public List<Classifications> classifications;
    public String name;
    public String phone;
    public String url;

    @Override
    public String toString() {
        return "PoiSearchResponseV2{" +
                "name=" + name +
                ", phone=" + phone +
                ", url=" + url +
                ", categories=" + categories +
                ", classifications=" + classifications +
                "}";
    }

    public class Names {

        public String name;
        public String nameLocale;

        @Override
        public String toString() {
            return "nameLocale=" + nameLocale + ", name=" + name;
        }

    }

    public class Classifications {

        public String code;
        public List<Names> names;

        @Override
        public String toString() {
            return "code=" + code + ", names=" + names;
        }
    }

}
