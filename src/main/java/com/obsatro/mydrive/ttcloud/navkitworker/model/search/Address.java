package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import android.support.annotation.NonNull;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * wraps address response.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class Address implements Serializable {

    public static final String BUNDLE_KEY = "ADDRESS_KEY";
    /**
     * Output is joined with "<br>". splitAddress also splits on it, so the output of these methods
     * can be passed back in.
     */
    private static final String JOIN_DELIMITER = "<br>";
    private static final String ELEMENT_BOLD_PREFIX = "<b>";
    private static final String ELEMENT_BOLD_SUFFIX = "</b>";
    /**
     * Separator used when elements are merged by convertElements and when unformatAddress rejoins
     * them.
     */
    private static final String ORIGINAL_SPLIT_CHARACTER = ", ";
    /**
     * Index of the element wrapped in bold tags by formatAddress and unwrapped by unformatAddress.
     */
    private static final int ELEMENT_TO_BOLD = 0;

    /**
     * Newlines and "<br>" are turned into this before splitting, so a comma inside a component
     * also splits it.
     */
    public static final String SPLIT_DELIMITER = ",";
    private static final String SPLIT_SECOND_DELIMITER = "\n";

    @Expose
    protected MatchQuality matchQuality;

    @Expose
    protected Geometry geometry;

    @Expose
    protected String countryCode;

    @Expose
    protected List<String> postcodes;

    @Expose
    protected String street;

    @Expose
    protected List<String> places;

    @Expose
    protected String houseNumber;

    @Expose
    protected String mFormattedAddress;

    /**
     * Set by the caller and not part of the response. Poi overrides getIcon and ignores this
     * value.
     */
    private int mIcon;

    /**
     * Sets the match quality.
     *
     * @param aMatchQuality The match quality.
     */
    public void setMatchQuality(MatchQuality aMatchQuality) {
        matchQuality = aMatchQuality;
    }

    /**
     * Sets the geometry.
     *
     * @param aGeometry The geometry.
     */
    public void setGeometry(Geometry aGeometry) {
        geometry = aGeometry;
    }

    /**
     * Sets the street.
     *
     * @param aStreet The street.
     */
    public void setStreet(String aStreet) {
        street = aStreet;
    }

    /**
     * Sets the places.
     *
     * @param aPlaces The places.
     */
    public void setPlaces(List<String> aPlaces) {
        places = aPlaces;
    }

    /**
     * Sets the postcodes.
     *
     * @param aPostcodes The postcodes.
     */
    public void setPostcodes(List<String> aPostcodes) {
        postcodes = aPostcodes;
    }

    /**
     * Sets the country code.
     *
     * @param aCountryCode The country code.
     */
    public void setCountryCode(String aCountryCode) {
        countryCode = aCountryCode;
    }

    /**
     * Sets the house number.
     *
     * @param aHouseNumber The house number.
     */
    public void setHouseNumber(String aHouseNumber) {
        houseNumber = aHouseNumber;
    }

    /**
     * Sets the formatted address.
     *
     * @param aFormattedAddress The formatted address.
     */
    public void setFormattedAddress(String aFormattedAddress) {
        mFormattedAddress = aFormattedAddress;
    }

    /**
     * Gets the match quality.
     *
     * @return The match quality.
     */
    public MatchQuality getMatchQuality() {
        return matchQuality;
    }

    /**
     * Gets the geometry.
     *
     * @return The geometry.
     */
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Gets the country code.
     *
     * @return The country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Gets the postcodes.
     *
     * @return The postcodes.
     */
    public List<String> getPostcodes() {
        return postcodes;
    }

    /**
     * Gets the street.
     *
     * @return The street.
     */
    public String getStreet() {
        return street;
    }

    /**
     * Gets the places.
     *
     * @return The places.
     */
    public List<String> getPlaces() {
        return places;
    }

    /**
     * Gets the house number.
     *
     * @return The house number.
     */
    public String getHouseNumber() {
        return houseNumber;
    }

    /**
     * Gets the formatted address.
     *
     * @return The formatted address.
     */
    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    /**
     * Gets the icon.
     *
     * @return The icon.
     */
    public int getIcon() {
        return mIcon;
    }

    /**
     * Sets icon
     *
     * @param mIcon icon id
     */
    public void setIcon(int mIcon) {
        this.mIcon = mIcon;
    }

    /**
     * @return standard formatted address without components repeat
     */
    public String getStandardAddressForSearchResult() {
        // The country code is appended after duplicates are removed. formatAddress then bolds the
        // first element.
        String completedAddress = addCountryToAddress(mFormattedAddress, countryCode);

        return formatAddress(completedAddress);

    }

    /**
     * @return Name (first element of the address in format: line1<br>line2<br>line3...)
     */
    public String getName() {
        return getName(mFormattedAddress);
    }

    /**
     * @return standard formatted address with POI name without components repeat
     * @param name POI name
     */
    public String getStandardAddressForSearchResultWithName(String name) {
        String completedAddress = addCountryToAddress(mFormattedAddress, countryCode);
        // The POI name becomes the first element, so it is the one bolded. formatAddress drops it
        // if it equals the next element.
        String plusPOIName = (name == null ? "" : name) + SPLIT_DELIMITER + completedAddress;

        return formatAddress(plusPOIName);
    }

    /**
     * Splits address into word list
     *
     * @param formattedAddress address with <br>(or \n) delimiters
     * @return word list from given address
     */
    public static List<String> splitAddress(String formattedAddress) {
        List<String> addressElements = new ArrayList<>();
        // Null gives an empty list. An empty string gives one empty element, because the Splitter
        // does not omit empty strings.
        if (formattedAddress != null) {
            // All three separators are treated alike: "Main St 1\n1000 AB Town<br>NLD" becomes
            // ["Main St 1", "1000 AB Town", "NLD"].
            String readyString = formattedAddress.replace(SPLIT_SECOND_DELIMITER, SPLIT_DELIMITER)
                    .replace(JOIN_DELIMITER, SPLIT_DELIMITER);
            Splitter splitter =
                    Splitter.on(SPLIT_DELIMITER)
                    .trimResults();
            addressElements.addAll(splitter.splitToList(readyString));
        }
        return addressElements;
    }

    /**
     * With more than two elements, the last element that is not all capitals is merged with every
     * element after it into one element. For example, ["<b>Main St 1</b>", "Amsterdam", "NLD"]
     * becomes ["<b>Main St 1</b>", "Amsterdam, NLD"]. The list is changed in place, so it must be
     * modifiable.
     */
    private static List<String> convertElements(List<String> elements) {
        if (elements.size() > 2) {
            // Walk back to the last element that is not all upper case; it starts the merged tail
            int city = -1;
            for (int i = elements.size() - 1; i >= 0; i--) {
                // If every element is all capitals, city ends at 0 and the whole list is merged
                // into one element.
                city = i;
                if (!isInCapitalLetters(elements.get(i))) {
                    break;
                }
            }
            StringBuilder strBuf = new StringBuilder(32);
            // There is no increment: remove(i) shifts the next element into i, and the loop ends
            // when the list shrinks to i elements.
            for (int i = city; i < elements.size(); ) {
                strBuf.append(elements.get(i));
                if (i + 1 != elements.size()) {
                    strBuf.append(ORIGINAL_SPLIT_CHARACTER);
                }
                elements.remove(i);
            }
            elements.add(strBuf.toString());
        }
        return elements;
    }

    private static boolean isInCapitalLetters(String str) {
        // Character.isUpperCase is false for digits, spaces and punctuation, so "NLD" passes but
        // "NEW YORK" and "<b>…" do not. An empty string passes.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isUpperCase(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String getName(String formattedAddress) {
        List<String> elements = splitAddress(formattedAddress);
        // The list is empty only for null input.
        return !elements.isEmpty() ? elements.get(0) : "";
    }

    /**
     * Extracts first element from address.
     *
     * @param formattedAddress address in format : line1\nline2\nline3...
     * @return first line of address, that should be a street
     */
    public static Optional<String> getStreet(String formattedAddress) {
        // Splits only on "\n", unlike splitAddress. Null input throws NullPointerException.
        // Otherwise at least one string is produced, even for empty input.
        Iterable<String> split = Splitter
                .on(SPLIT_SECOND_DELIMITER)
                .trimResults()
                .split(formattedAddress);
        return split.iterator().hasNext() ? Optional.of(split.iterator().next()) : Optional.absent();
    }

    /**
     * @return Address line from given address without street
     */
    public static String getStandardAddressWithoutStreet(String formattedAddress) {
        // The street is removed only when more than two elements remain after merging. With two or
        // fewer, the bolded street stays.
        String fullAddress = getStandardAddress(formattedAddress);
        List<String> elements = splitAddress(fullAddress);
        if (elements.size() > 2) {
            elements.remove(0);
        }

        Joiner joiner = Joiner.on(JOIN_DELIMITER).skipNulls();
        return joiner.join(elements);
    }

    /**
     * Only the last two elements are compared. If one contains the other as a case-sensitive
     * substring, the contained one is dropped. For example, "Amsterdam, Amsterdam-Noord" keeps
     * "Amsterdam-Noord", and two identical elements keep the last one.
     */
    private static List<String> getNonDuplicateElements(String formattedAddress) {
        List<String> elements = splitAddress(formattedAddress);
        String lastElement, preLastElement;
        if (elements.size() > 2) {
            lastElement = elements.get(elements.size() - 1);
            preLastElement = elements.get(elements.size() - 2);

            if (lastElement.contains(preLastElement)) {
                elements.remove(elements.size() - 2);
            } else if (preLastElement.contains(lastElement)) {
                elements.remove(elements.size() - 1);
            }
        }
        return elements;
    }

    /**
     * Gets address without elements repeat
     *
     * @param formattedAddress address with <br>(or \n) delimiters
     * @return formatted address without components repeat
     */
    public static String getAddressWithoutDuplicates(String formattedAddress) {
        List<String> elements = getNonDuplicateElements(formattedAddress);
        Joiner joiner = Joiner.on(JOIN_DELIMITER).skipNulls();
        return joiner.join(elements);

    }

    /**
     * @return address line with <br>(or \n) delimiters
     */
    public static String addCountryToAddress(String formattedAddress, String countryCode) {
        List<String> elements = getNonDuplicateElements(formattedAddress);
        Joiner joiner = Joiner.on(JOIN_DELIMITER).skipNulls();
        String completedAddress = joiner.join(elements);
        // skipNulls drops a null countryCode without leaving a trailing "<br>". For example, "Main
        // St 1<br>Amsterdam" plus "NLD" gives "Main St 1<br>Amsterdam<br>NLD".
        completedAddress = joiner.join(completedAddress, countryCode);
        return completedAddress;

    }

    /**
     * @param formattedAddress address with <br>(or \n) delimiters
     * @return standard formatted address without components repeat
     * @param favoriteName name of new favorite
     */
    public static String getStandardAddressForFavorite(String formattedAddress, String favoriteName) {

        // favoriteName,  formattedAddress
        String completedAddress = favoriteName
                + SPLIT_DELIMITER
                + formattedAddress;

        // String concatenation turns a null favoriteName into the text "null" as the first
        // element.
        return getStandardAddress(completedAddress);

    }

    /**
     * @param formattedAddress address with <br>(or \n) delimiters
     * @return standard formatted address without components repeat
     */
    public static String getStandardAddress(String formattedAddress) {
        String completedAddress = getAddressWithoutDuplicates(formattedAddress);

        return formatAddress(completedAddress);
    }

    /**
     * Convert formatted address - set address line in a bold.
     * In 'formattedAddress' chars ', ' are standard splits
     */
    private static String formatAddress(String unformattedAddress) {
        List<String> elements = splitAddress(unformattedAddress);
        // Drops the first element when it exactly equals the second, such as a POI name that
        // repeats the street.
        if (elements.size() > 1 && elements.get(0).equals(elements.get(1))) {
            elements.remove(0);
        }
        if (!elements.isEmpty()) {
            String elementToBold = elements.get(ELEMENT_TO_BOLD);
            // Bolding happens before merging. The "<b>" tag is not capital letters, so the bolded
            // element always ends the capital-letter scan in convertElements.
            elements.set(ELEMENT_TO_BOLD, ELEMENT_BOLD_PREFIX + elementToBold
                    + ELEMENT_BOLD_SUFFIX);
        }

        elements = convertElements(elements);
        Joiner joiner = Joiner.on(JOIN_DELIMITER).skipNulls();
        return joiner.join(elements);
    }

    /**
     * Unformat address - make rollback of formatAddress method
     */
    public static String unformatAddress(String formattedAddress) {
        // The first element is unwrapped only when the tags enclose it entirely. The result is
        // joined with ", ", so "<b>Main St 1</b><br>Amsterdam, NLD" becomes "Main St 1, Amsterdam,
        // NLD".
        List<String> elements = splitAddress(formattedAddress);
        if (!elements.isEmpty()) {
            String elementToBold = elements.get(ELEMENT_TO_BOLD);
            if (elementToBold.startsWith(ELEMENT_BOLD_PREFIX)
                    && elementToBold.endsWith(ELEMENT_BOLD_SUFFIX)) {
                String unboldedString = elementToBold.substring(ELEMENT_BOLD_PREFIX.length(), elementToBold.length()
                        - ELEMENT_BOLD_SUFFIX.length());
                elements.set(ELEMENT_TO_BOLD, unboldedString);
            }
        }
        Joiner joiner = Joiner.on(ORIGINAL_SPLIT_CHARACTER).skipNulls();
        return joiner.join(elements);
    }

    /**
     * Extracts country code from formatted address.
     *
     * @param formattedAddress address in format : line1<br>line2<br>line3...
     * @return country code
     */
    public static String getCountryCode(@NonNull String formattedAddress) {
        // Returns whatever the last element is. An empty string gives "", and null gives an empty
        // list, so get(-1) throws IndexOutOfBoundsException.
        List<String> elements = splitAddress(formattedAddress);
        return elements.get(elements.size() - 1);
    }
}
