package com.obsatro.lbs.sdk.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SDKUtils {

    /** The text content of a JSON object, kept under this name (e.g. {"@id": "7", "$": "Amsterdam"}). */
    private static final String CONTENT = "$";

    private SDKUtils() {
    }

    /**
     * A point with fractional coordinates, e.g. an anchor relative to the size of a drawable.
     */
    public static class PointDouble {
        public double x;
        public double y;

        public PointDouble(final double x, final double y) {
            set(x, y);
        }

        public void set(final double x, final double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Reads the value the parser stands on: a plain value, or an object whose text content is under "$".
     */
    public static String getValueFromJsonObject(final JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            return getDictFromJsonObject(parser, CONTENT).get(CONTENT);
        }
        if (token == JsonToken.START_ARRAY) {
            parser.skipChildren();
            return null;
        }
        return token == JsonToken.VALUE_NULL ? null : parser.getText();
    }

    /**
     * Reads the object the parser stands on and keeps the plain values of the given keys; a plain value
     * instead of an object is kept under "$".
     */
    public static Map<String, String> getDictFromJsonObject(final JsonParser parser, final String... keys)
            throws IOException {
        final Map<String, String> dict = new HashMap<String, String>();
        final JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            if (token == JsonToken.START_ARRAY) {
                parser.skipChildren();
            } else if (token != null && token != JsonToken.VALUE_NULL) {
                dict.put(CONTENT, parser.getText());
            }
            return dict;
        }
        final List<String> wanted = Arrays.asList(keys);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            final String name = parser.getCurrentName();
            final JsonToken value = parser.nextToken();
            if (value == JsonToken.START_OBJECT || value == JsonToken.START_ARRAY) {
                parser.skipChildren();
            } else if (value != JsonToken.VALUE_NULL && wanted.contains(name)) {
                dict.put(name, parser.getText());
            }
        }
        return dict;
    }
}
