/*
 * Stand-in for the reverse geocoding service (see MapsStandIn): the addresses it holds within reach of the asked
 * position, nearest first; none when no address is near.
 */
package standin.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Places {

    /** how far from the asked position an address is still given */
    static final double REACH_METRES = 500;

    /**
     * These eight fixed addresses are all the service knows, so a position farther than
     * REACH_METRES from each of them gives numResults 0 and an empty address list, where a real
     * reverse geocoder answers with the nearest address it has for most positions.
     */
    private static final String[][] ALL = {
            // street, number, postal code, town, country code, ISO3, lat, lon
            {"Dam", "1", "1012 JS", "Amsterdam", "NL", "NLD", "52.37317", "4.89306"},
            {"Stationsplein", "1", "1012 AB", "Amsterdam", "NL", "NLD", "52.37898", "4.90020"},
            {"Museumplein", "6", "1071 DJ", "Amsterdam", "NL", "NLD", "52.35796", "4.88118"},
            {"Coolsingel", "40", "3011 AD", "Rotterdam", "NL", "NLD", "51.92250", "4.47920"},
            {"Stationsplein", "17", "5611 AC", "Eindhoven", "NL", "NLD", "51.44330", "5.47970"},
            {"Grote Markt", "1", "1000", "Brussel", "BE", "BEL", "50.84670", "4.35240"},
            {"Pariser Platz", "1", "10117", "Berlin", "DE", "DEU", "52.51630", "13.37770"},
            {"Place du Parvis Notre-Dame", "6", "75004", "Paris", "FR", "FRA", "48.85300", "2.34990"},
    };

    private Places() {
    }

    /**
     * {"summary": {"numResults"}, "addresses": [{"address": {"streetName", "streetNumber", "postalCode",
     * "municipality", "countryCode", "countryCodeISO3", "freeformAddress"}, "position": "lat,lon"}]}
     */
    static String reverseGeocode(final double lat, final double lon) {
        final List<String[]> near = new ArrayList<String[]>();
        for (final String[] place : ALL) {
            if (distance(lat, lon, place) <= REACH_METRES) {
                near.add(place);
            }
        }
        Collections.sort(near, new Comparator<String[]>() {
            @Override
            public int compare(final String[] a, final String[] b) {
                return Double.compare(distance(lat, lon, a), distance(lat, lon, b));
            }
        });
        final StringBuilder json = new StringBuilder("{\"summary\":{\"numResults\":").append(near.size())
                .append("},\"addresses\":[");
        for (int i = 0; i < near.size(); i++) {
            final String[] p = near.get(i);
            json.append(i == 0 ? "" : ",").append("{\"address\":{\"streetName\":").append(quote(p[0]))
                    .append(",\"streetNumber\":").append(quote(p[1])).append(",\"postalCode\":").append(quote(p[2]))
                    .append(",\"municipality\":").append(quote(p[3])).append(",\"countryCode\":").append(quote(p[4]))
                    .append(",\"countryCodeISO3\":").append(quote(p[5])).append(",\"freeformAddress\":")
                    .append(quote(p[0] + ' ' + p[1] + ", " + p[2] + ' ' + p[3])).append("},\"position\":")
                    .append(quote(p[6] + ',' + p[7])).append('}');
        }
        return json.append("]}").toString();
    }

    /** great-circle distance in metres */
    private static double distance(final double lat, final double lon, final String[] place) {
        final double lat2 = Double.parseDouble(place[6]);
        final double lon2 = Double.parseDouble(place[7]);
        final double dLat = Math.toRadians(lat2 - lat);
        final double dLon = Math.toRadians(lon2 - lon);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String quote(final String text) {
        final StringBuilder quoted = new StringBuilder("\"");
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
