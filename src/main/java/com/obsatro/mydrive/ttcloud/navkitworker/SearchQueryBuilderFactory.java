/*
 * Preset starting points for SearchQueryBuilder: each sets a base URL, JSON content and the World
 * search area. Callers then add the key, query and other values and call build().
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

@SuppressWarnings("WeakerAccess")
public final class SearchQueryBuilderFactory {


    /**
     * Uses version-1 layout and the default search base URL.
     */
    public static SearchQueryBuilder createDefaultSearchQueryBuilderWithoutCenter() {
        return SearchQueryBuilder.createBuilder()
                .useDefaultBaseURL()
                .setContentType(QueryBuilder.ContentType.JSON)
                .setSearchAreaType(SearchQueryBuilder.SearchAreaType.World);
    }

    /**
     * The same version number chooses both the base URL and the layout build() uses, so the two
     * always agree.
     */
    public static SearchQueryBuilder createSearchQueryBuilderWithoutCenterWithVersion(int version) {
        return SearchQueryBuilder.createBuilderWithVersion(version)
                .useBaseURLWithVersion(version)
                .setContentType(QueryBuilder.ContentType.JSON)
                .setSearchAreaType(SearchQueryBuilder.SearchAreaType.World);
    }


}
