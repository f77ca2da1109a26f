/*
 * Stand-in data of the NavKit worker stand-in (NavKitWorkerStandIn): the small list of places its search matches
 * (addresses, streets, cities and POIs) and the countries whose centre its geocode gives.
 */
package standin.navkitworker;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the pipe-separated rows of PLACES into immutable Place objects when the class loads. Each
 * row's country field is looked up in COUNTRIES, so the static block that fills that map has to
 * stay above PLACES, because Java runs static initialisers in source order. The words method turns
 * text into lower-case, accent-free tokens split on anything but letters and digits. A Place is
 * matched on the tokens of all its fields, with underscores in the category read as spaces and the
 * country name included, while nameWords holds only the tokens of its name, or of its street or
 * municipality when it has no name.
 */
final class Places {

    /** A place the search can find. Types are the search's result types. */
    static final class Place {
        final String type;
        final String name;
        final String category;
        final String phone;
        final String street;
        final String number;
        final String postalCode;
        final String municipality;
        final String municipalitySubdivision;
        final String countrySubdivision;
        final Country country;
        final double lat;
        final double lon;
        /** the normalised words a query is matched against */
        final List<String> words;
        /** the normalised words of the place's own name (POI name, street or city) */
        final List<String> nameWords;

        Place(final String row) {
            final String[] f = row.split("\\|", -1);
            type = f[0];
            name = blankToNull(f[1]);
            category = blankToNull(f[2]);
            phone = blankToNull(f[3]);
            street = blankToNull(f[4]);
            number = blankToNull(f[5]);
            postalCode = blankToNull(f[6]);
            municipality = blankToNull(f[7]);
            municipalitySubdivision = blankToNull(f[8]);
            countrySubdivision = blankToNull(f[9]);
            country = COUNTRIES.get(f[10]);
            lat = Double.parseDouble(f[11]);
            lon = Double.parseDouble(f[12]);
            words = words(name, category == null ? null : category.replace('_', ' '), street, number, postalCode,
                    municipality, municipalitySubdivision, country.name);
            nameWords = words(name != null ? name : street != null ? street : municipality);
        }

        /** e.g. "Damrak 1, 1012 LG Amsterdam" */
        String freeformAddress() {
            final StringBuilder line = new StringBuilder();
            append(line, street, "");
            append(line, number, " ");
            final StringBuilder place = new StringBuilder();
            append(place, postalCode, "");
            append(place, municipality, " ");
            append(line, place.length() == 0 ? null : place.toString(), ", ");
            return line.toString();
        }

        private static void append(final StringBuilder builder, final String part, final String separator) {
            if (part != null) {
                builder.append(builder.length() == 0 ? "" : separator).append(part);
            }
        }
    }

    /** A country: its codes, name and centre. */
    static final class Country {
        final String iso2;
        final String iso3;
        final String name;
        final double lat;
        final double lon;

        Country(final String iso2, final String iso3, final String name, final double lat, final double lon) {
            this.iso2 = iso2;
            this.iso3 = iso3;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** by lower-case ISO 3166-1 alpha-3 code */
    static final Map<String, Country> COUNTRIES = new LinkedHashMap<>();

    static {
        for (Country country : Arrays.asList(
                new Country("NL", "NLD", "Netherlands", 52.2129, 5.2794),
                new Country("BE", "BEL", "Belgium", 50.5039, 4.4699),
                new Country("DE", "DEU", "Germany", 51.1657, 10.4515),
                new Country("FR", "FRA", "France", 46.2276, 2.2137),
                new Country("GB", "GBR", "United Kingdom", 54.7024, -3.2766),
                new Country("ES", "ESP", "Spain", 40.4637, -3.7492),
                new Country("IT", "ITA", "Italy", 41.8719, 12.5674),
                new Country("PL", "POL", "Poland", 51.9194, 19.1451),
                new Country("US", "USA", "United States", 39.8283, -98.5795),
                new Country("AR", "ARG", "Argentina", -38.4161, -63.6167))) {
            COUNTRIES.put(country.iso3.toLowerCase(Locale.ROOT), country);
        }
    }

    /** type|name|category|phone|street|number|postal code|municipality|subdivision|province|country|lat|lon */
    static final List<Place> PLACES = Collections.unmodifiableList(places(
            "Geography|||||||Amsterdam||Noord-Holland|nld|52.37317|4.89066",
            "Point Address||||Damrak|1|1012 LG|Amsterdam|Centrum|Noord-Holland|nld|52.37631|4.89752",
            "Point Address||||Prinsengracht|263|1016 GV|Amsterdam|Centrum|Noord-Holland|nld|52.37520|4.88398",
            "Street||||Kalverstraat||1012|Amsterdam|Centrum|Noord-Holland|nld|52.37001|4.89123",
            "Street||||Damstraat||1012|Amsterdam|Centrum|Noord-Holland|nld|52.37262|4.89409",
            "POI|Rijksmuseum|MUSEUM|+31 20 674 7000|Museumstraat|1|1071 XX|Amsterdam|Zuid|Noord-Holland|nld|52.35998|4.88523",
            "POI|Amsterdam Centraal|RAILWAY_STATION||Stationsplein|1|1012 AB|Amsterdam|Centrum|Noord-Holland|nld|52.37910|4.90027",
            "POI|Restaurant De Kas|RESTAURANT|+31 20 462 4562|Kamerlingh Onneslaan|3|1097 DE|Amsterdam|Oost|Noord-Holland|nld|52.35461|4.93350",
            "POI|Tankstation Wibautstraat|PETROL_STATION||Wibautstraat|10|1091 GH|Amsterdam|Oost|Noord-Holland|nld|52.35903|4.91102",
            "POI|Parkeergarage Museumplein|PARKING_GARAGE||Museumplein||1071 DJ|Amsterdam|Zuid|Noord-Holland|nld|52.35770|4.88160",
            "POI|Amsterdam Airport Schiphol|AIRPORT|+31 20 794 0800|Evert van de Beekstraat|202|1118 CP|Schiphol|Haarlemmermeer|Noord-Holland|nld|52.31046|4.76830",
            "Geography|||||||Utrecht||Utrecht|nld|52.09074|5.12142",
            "Point Address||||Oudegracht|158|3511 AZ|Utrecht|Binnenstad|Utrecht|nld|52.09040|5.12060",
            "POI|Utrecht Centraal|RAILWAY_STATION||Stationshal|12|3511 CE|Utrecht|Binnenstad|Utrecht|nld|52.08940|5.11000",
            "Geography|||||||Rotterdam||Zuid-Holland|nld|51.92250|4.47917",
            "POI|Erasmusbrug|IMPORTANT_TOURIST_ATTRACTION||Erasmusbrug||3011|Rotterdam|Centrum|Zuid-Holland|nld|51.90944|4.48681",
            "Geography|||||||Berlin||Berlin|deu|52.51704|13.38886",
            "Point Address||||Unter den Linden|77|10117|Berlin|Mitte|Berlin|deu|52.51630|13.38060",
            "POI|Brandenburger Tor|IMPORTANT_TOURIST_ATTRACTION||Pariser Platz||10117|Berlin|Mitte|Berlin|deu|52.51628|13.37770",
            "POI|Berlin Hauptbahnhof|RAILWAY_STATION||Europaplatz|1|10557|Berlin|Moabit|Berlin|deu|52.52508|13.36940",
            "Geography|||||||London||England|gbr|51.50735|-0.12776",
            "POI|British Museum|MUSEUM|+44 20 7323 8299|Great Russell Street||WC1B 3DG|London|Bloomsbury|England|gbr|51.51943|-0.12700"));

    private Places() {
    }

    private static List<Place> places(final String... rows) {
        final List<Place> places = new ArrayList<>();
        for (String row : rows) {
            places.add(new Place(row));
        }
        return places;
    }

    /** Lower case, without accents, split on anything but letters and digits. */
    static List<String> words(final String... texts) {
        final List<String> words = new ArrayList<>();
        for (String text : texts) {
            if (text != null) {
                final String plain = Normalizer.normalize(text, Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
                for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            }
        }
        return words;
    }

    private static String blankToNull(final String text) {
        return text.isEmpty() ? null : text;
    }
}
