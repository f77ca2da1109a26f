/*
 * Assembles geocode service URLs: callers pick a version, set the key and add parameter pairs, and
 * build() then chooses the base path by version and joins everything into one query string.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class GeocodeQueryBuilder extends QueryBuilder {
    private int mVersion = 1;
    private String apiKey;
    private List<String> mParams = new ArrayList<>();

    public enum Param {CC, format, countrySet}

    private GeocodeQueryBuilder() {

    }

    public static GeocodeQueryBuilder create() {
        return new GeocodeQueryBuilder();
    }

    public static GeocodeQueryBuilder createBuilderWithVersion(final int version) {
        final GeocodeQueryBuilder builder = new GeocodeQueryBuilder();
        builder.mVersion = version;
        return builder;
    }

    public GeocodeQueryBuilder addParamAndValue(Param param, String value) {
        // Each entry is stored as "name=value" using the enum constant's exact name, so countrySet
        // with ARG gives "countrySet=ARG".
        mParams.add(param.name() + "=" + value);
        return this;
    }

    /**
     * Set the api key for this request.
     *
     * @param apiKey
     *            String with the api key.
     * @return This builder.
     */
    public GeocodeQueryBuilder setApiKey(final String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    @Override
    public String build() {
        String geoQuery = "";
        // Any version other than 1 or 2 leaves geoQuery empty, so build() returns "". Version 2
        // appends "v.json" after the "search/2/geocode/" path, giving for example
        // "...geocode/v.json?key=K&countrySet=ARG".
        switch (mVersion) {
            case 1:
                geoQuery = getBaseUrl(Mode.GEOCODE, 4) + "?" + "key=" + apiKey + "&" + Joiner.on("&").join(mParams);
                break;
            case 2:
                geoQuery = getBaseUrl(Mode.GEOCODE_V2, 2) + "v" + ".json" + "?" + "key=" + apiKey + "&" + Joiner.on("&").join(mParams);
                break;
        }

        return geoQuery;
    }
}
