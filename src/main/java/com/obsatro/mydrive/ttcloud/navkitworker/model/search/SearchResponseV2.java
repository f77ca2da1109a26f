/*
 * Converts a V2 search payload, made of a summary and an ordered result list, into the older
 * SearchResponse model. toSearchResponse hands off to toUnifiedSearchResponse, which walks the
 * results in order. Each "POI" entry that FixForL2.shouldBeFiltered does not reject becomes a Poi
 * through createPoi, and every other entry becomes an Address through createAddress. Both kinds go
 * into the one address list of a fresh SearchResponse, capped at
 * SearchNavKitWorkerHelper.getMaxSearchResults(). The two builders copy the same match quality,
 * centre coordinates and address fields.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import android.support.annotation.NonNull;

import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a Search API V2.0 response data.
 */

public class SearchResponseV2 extends SearchResponse {
    /**
     * numResults becomes the reported total and is passed to FixForL2.shouldBeFiltered for each
     * POI; the total is copied as is and is not recounted after filtering or capping.
     */
    private SummarySearchV2 summary;
    private List<ResultSearchV2> results;

    /**
     * Exact, case-sensitive type value that marks a POI; toUnifiedSearchResponse builds every
     * other type, known or not, as an Address.
     */
    private static final String POI_JSON_NAME = "POI";
    private static final String ADDR_JSON_NAME = "Address Range";
    private static final String PAD_JSON_NAME = "Point Address";
    private static final String STR_JSON_NAME = "Street";
    private static final String XSTR_JSON_NAME = "Cross Street";
    private static final String GEO_JSON_NAME = "Geography";

    /**
     * Subclass of the SearchResponse object to confirm it is an address search response
     */
    public static class AddressSearchResponseV2 extends SearchResponseV2 {
        /**
         * Overrides the All default inherited from SearchResponse. toSearchResponse does not carry
         * this tag over, so its output keeps All.
         */
        public AddressSearchResponseV2() {
            searchType = SearchQueryBuilder.SearchType.Address;
        }
    }

    /**
     * Subclass of the SearchResponse object to confirm it is an POI search response
     */
    public static class POISearchResponseV2 extends SearchResponseV2 {
        public POISearchResponseV2() {
            searchType = SearchQueryBuilder.SearchType.Poi;
        }
    }

    /**
     * Returns a new SearchResponse and leaves this object unchanged. POIs and addresses both come
     * back in getMatches().getAddresses(), and nothing is written through setPois.
     */
    public SearchResponse toSearchResponse(){
        return toUnifiedSearchResponse();
    }

    private SearchResponse toUnifiedSearchResponse(){
        SearchResponse outSearchResponse;//outSearchResponse must be returned always
        outSearchResponse = new SearchResponse();//create instance of unified search response

        //Save generic data to outSearchResponse: number of matches
        Matches matches = outSearchResponse.getMatches();
        // Requires summary and results to be non-null, or this line throws NullPointerException.
        // With no results, the empty response is returned with no total set.
        if (summary.numResults == 0 || results.isEmpty()) {
            // return already created search response
            return outSearchResponse; // no data to parse
        }

        matches.setTotalMatches(summary.numResults);

        //outSearchResponse: create list of specific result type and save in it's respective
        //list
        List<Address> items = new ArrayList<>();
        for (ResultSearchV2 searchResultItem : results){
            // The cap counts only kept items. With a limit of 10, the loop returns when it reaches
            // the entry after the tenth kept item, and POIs dropped by FixForL2 take no slot, so
            // more than 10 entries may be read.
            if (items.size() >= SearchNavKitWorkerHelper.getMaxSearchResults()) {
                return outSearchResponse;// the limit of data displayed to user has been reached.
            }
            if (searchResultItem.type.equals(POI_JSON_NAME)) {
                Poi nextPoi = createPoi(searchResultItem);
                if (!FixForL2.shouldBeFiltered(summary, nextPoi)) {
                    // A Poi fits in this List<Address> only because Poi is a subtype of Address,
                    // so readers of the list can tell POIs apart only by their runtime type.
                    items.add(nextPoi);
                }
            }else{
                Address nextAddr = createAddress(searchResultItem);
                items.add(nextAddr);
            }
            // Setting the list on each pass, not after the loop, lets the early return at the cap
            // still carry the items gathered so far; the same list object is set each time.
            matches.setAddresses(items);

        }

        return outSearchResponse;
    }

    private SearchResponse toSeparateSearchResponse(){
        SearchResponse outSearchResponse;//outSearchResponse must be returned always

        //Create the right instance of subclass depending on the search type(address or poi)
        if (searchType == SearchQueryBuilder.SearchType.Address) {
            outSearchResponse = new SearchResponse.AddressSearchResponse();
        } else if (searchType == SearchQueryBuilder.SearchType.Poi) {
            outSearchResponse = new SearchResponse.POISearchResponse();
        }else{
            outSearchResponse = new SearchResponse();
        }

        //Save generic data to outSearchResponse: number of matches
        Matches matches = outSearchResponse.getMatches();
        if (summary.numResults == 0 || results.isEmpty()) {
            // return already created search response
            return outSearchResponse; // no data to parse
        }

        matches.setTotalMatches(summary.numResults);

        //outSearchResponse: create list of specific result type and save in it's respective
        //list
        if (results.get(0).type.equals(POI_JSON_NAME)) {
            List<Poi> poiList = new ArrayList<>();
            for (ResultSearchV2 poiData : results){
                Poi nextPoi = createPoi(poiData);
                if (!FixForL2.shouldBeFiltered(summary, nextPoi)) {
                    if (poiList.size() < SearchNavKitWorkerHelper.getMaxSearchResults()) {
                        poiList.add(nextPoi);
                    }
                }
            }

            matches.setPois(poiList);

        } else if (results.get(0).type.equals(PAD_JSON_NAME) ||
                results.get(0).type.equals(ADDR_JSON_NAME) ||
                results.get(0).type.equals(STR_JSON_NAME) ||
                results.get(0).type.equals(XSTR_JSON_NAME) ||
                results.get(0).type.equals(GEO_JSON_NAME)) {

            List<Address> addrList = new ArrayList<>();
            for (ResultSearchV2 addrData : results){
                Address nextAddr = createAddress(addrData);
                addrList.add(nextAddr);
            }

            matches.setAddresses(addrList);
        }

        return outSearchResponse;
    }

    @NonNull
    private static Poi createPoi(ResultSearchV2 addrData) {
        Poi nextPoi = new Poi();
        nextPoi.setName(addrData.poi.name);
        nextPoi.setTelephone(addrData.poi.phone);
        PoiCategory category = new PoiCategory();
        category.setName(addrData.poi.classifications.get(0).names.get(0).name);
        category.setTypeID(addrData.poi.classifications.get(0).code);
        nextPoi.setCategory(category);

        MatchQuality quality = new MatchQuality();
        // The casts truncate toward zero: dist 152.9 gives 152 metres, and score 7.6 gives 7.
        quality.setDistanceInMeters((int) addrData.dist);
        quality.setScore((int) addrData.score);
        nextPoi.setMatchQuality(quality);

        Geometry geometry = new Geometry();
        Center center = new Center();
        center.setLatitude(addrData.position.lat);
        center.setLongitude(addrData.position.lon);
        geometry.setCenter(center);
        nextPoi.setGeometry(geometry);

        nextPoi.setStreet(addrData.address.streetName);
        // singletonList wraps the one value, null included, in an unmodifiable one-element list,
        // so places and postcodes always hold exactly one entry.
        nextPoi.setPlaces(Collections.singletonList(addrData.address.municipalitySubdivision));
        nextPoi.setPostcodes(Collections.singletonList(addrData.address.postalCode));
        nextPoi.setCountryCode(addrData.address.countryCodeISO3);
        nextPoi.setHouseNumber(addrData.address.streetNumber);
        nextPoi.setFormattedAddress(addrData.address.freeformAddress);
        return nextPoi;
    }

    @NonNull
    private static Address createAddress(ResultSearchV2 addrData) {
        Address nextAddr = new Address();
        MatchQuality quality = new MatchQuality();
        quality.setDistanceInMeters((int) addrData.dist);
        quality.setScore((int) addrData.score);
        nextAddr.setMatchQuality(quality);

        Geometry geometry = new Geometry();
        Center center = new Center();
        center.setLatitude(addrData.position.lat);
        center.setLongitude(addrData.position.lon);
        geometry.setCenter(center);
        nextAddr.setGeometry(geometry);

        nextAddr.setStreet(addrData.address.streetName);
        nextAddr.setPlaces(Collections.singletonList(addrData.address.municipalitySubdivision));
        nextAddr.setPostcodes(Collections.singletonList(addrData.address.postalCode));
        nextAddr.setCountryCode(addrData.address.countryCodeISO3);
        nextAddr.setHouseNumber(addrData.address.streetNumber);
        nextAddr.setFormattedAddress(addrData.address.freeformAddress);

        return nextAddr;
    }

    @Override
    public String toString() {
        return "SearchResponseV2{" +
                "summary=" + summary +
                ", results=" + results +
                '}';
    }
}
