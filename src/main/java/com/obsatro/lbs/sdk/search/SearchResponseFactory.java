/*
 * Turns a JSON search response into a SearchResultData. The stream and string entry points build a
 * Jackson parser and pass it to the parser-based method. They log parse and I/O failures and
 * return null instead of throwing. That method finds the "response" field, walks into its "data"
 * object, sends "main" to processMain and "places" to processPlaces, and skips every other
 * subtree. Each helper must leave the parser on the closing brace of the object it was given,
 * including PlaceData.allPlaceDetails for each place.
 */
package com.obsatro.lbs.sdk.search;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SearchResponseFactory {

    private static final String LOG_TAG = SearchResponseFactory.class.getName();

    public SearchResultData getSearchResultData(InputStream inputStream) {

        SearchResultData result = null;
        // A null stream is not an error: it gives null just as a parse failure does, so
        // SearchOperation.parseData can store null and its listener can receive it.
        if (inputStream != null) {
            try {
                JsonFactory f = new JsonFactory();
                JsonParser jp = f.createJsonParser(inputStream);
                result = getSearchResultData(jp);
            }
            catch (JsonParseException jpe) {
                Log.w(LOG_TAG, "Exception processing search response:", jpe);
            }
            catch (IOException ioe) {
                Log.w(LOG_TAG, "Exception processing search response:", ioe);
            }
        }

        return result;
    }

    public SearchResultData getSearchResultData(String jsonString) {

        try {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createJsonParser(jsonString);
            // Also returns null when the text holds no "response" field, because the parser-based
            // method returns null in that case.
            return getSearchResultData(jp);
        }
        catch (JsonParseException jpe) {
            Log.w(LOG_TAG, "Exception processing search response:", jpe);
        }
        catch (IOException ioe) {
            Log.w(LOG_TAG, "Exception processing search response:", ioe);
        }

        return null;
    }

    /**
     * @param parser
     * @return SearchResultData
     */
    protected SearchResultData getSearchResultData(JsonParser parser) throws JsonParseException, IOException {

        SearchResultData result = new SearchResultData();

        // Reads token by token until one is named "response"; if the input ends first, the method
        // returns null rather than an empty result.
        while (parser.nextToken() != null) {

            String responseField = parser.getCurrentName();

            if ("response".equals(responseField)) {

                while (parser.nextToken() != JsonToken.END_OBJECT) {

                    String contentField = parser.getCurrentName();
                    // Moves from the field name to its value, so skipChildren in the else branch
                    // drops the whole value and not just the name.
                    parser.nextToken();

                    if ("data".equals(contentField)) {

                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            String dataField = parser.getCurrentName();
                            parser.nextToken();
                            // Each helper starts with the parser on the value's START_OBJECT and
                            // returns on its END_OBJECT, which keeps this loop in step with the
                            // fields of the data object.
                            if ("main".equals(dataField)) {
                                processMain(parser, result);
                            }
                            else if ("places".equals(dataField)) {
                                processPlaces(parser, result);
                            }
                            else if ("facets".equals(dataField)) {
                                // facets are not processed
                                parser.skipChildren();
                            }
                            else if ("suggestions".equals(dataField)) {
                                // suggestions are not processed
                                parser.skipChildren();
                            }
                            else {
                                // might have other fields, be robust
                                parser.skipChildren();
                            }
                        }
                    }
                    else {
                        parser.skipChildren();
                    }
                }

                // Returns as soon as the response object closes, so tokens after it are never
                // read.
                return result;
            }

        }// end while
        return null;
    }

    /**
     * @param parser
     * @param result
     * @throws JsonParseException
     * @throws IOException
     */
    protected void processMain(final JsonParser parser, final SearchResultData result) throws JsonParseException,
            IOException {

        // whereLatLon is attached before any field is read, so whenever main is present the result
        // carries Coordinates, even if latitude or longitude is missing.
        Coordinates whereLatLon = new Coordinates();
        result.setWhereLatLon(whereLatLon);

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String mainField = parser.getCurrentName();

            // Unknown fields are ignored but not skipped, so main's values must be scalars; a
            // nested object would end this loop at its own END_OBJECT.
            parser.nextToken();
            if ("numberOfResults".equals(mainField)) {
                result.setNoOfResult(parser.getIntValue());
            }
            else if ("totalNumberOfResults".equals(mainField)) {
                result.setTotalNumberOfResults(parser.getIntValue());
            }
            else if ("seed".equals(mainField)) {
                result.setSeed(parser.getLongValue());
            }
            else if ("start".equals(mainField)) {
                result.setStart(parser.getIntValue());
            }
            else if ("searchId".equals(mainField)) {
                result.setSearchId(parser.getText());
            }
            else if ("latitude".equals(mainField)) {
                whereLatLon.setLat(parser.getDoubleValue());
            }
            else if ("longitude".equals(mainField)) {
                whereLatLon.setLon(parser.getDoubleValue());
            }
            else {
                // ignore
            }
        }

    }

    /**
     * @param parser
     * @param result
     * @throws JsonParseException
     * @throws IOException
     */
    protected void processHeader(JsonParser parser, SearchResultData result) throws JsonParseException, IOException {

        // skip the header
        parser.skipChildren();
    }

    /**
     * @param parser
     * @param result
     * @throws JsonParseException
     * @throws IOException
     */
    private void processPlaces(JsonParser parser, SearchResultData result) throws JsonParseException, IOException {

        List<PlaceData> placeList = new ArrayList<PlaceData>();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String mainField = parser.getCurrentName();

            // The value's token type tells a single place object apart from an array of places.
            JsonToken type = parser.nextToken();

            if ("place".equals(mainField)) {

                // single object or array
                if (type == JsonToken.START_ARRAY) {
                    // Each nextToken lands on an element's START_OBJECT, and allPlaceDetails reads
                    // up to that element's END_OBJECT. For [{...},{...}] two PlaceData are added
                    // before END_ARRAY stops the loop.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        final PlaceData placedata = new PlaceData();
                        placedata.allPlaceDetails(parser);
                        placeList.add(placedata);
                    }

                    // The list is set only when a "place" field exists; without one, the result's
                    // place list is left as SearchResultData sets it up.
                    result.setPlaceList(placeList);

                }
                // for single
                else if (type == JsonToken.START_OBJECT) {
                    final PlaceData placedata = new PlaceData();

                    placedata.allPlaceDetails(parser);
                    placeList.add(placedata);
                    result.setPlaceList(placeList);
                }

            }
        }

    }

}
