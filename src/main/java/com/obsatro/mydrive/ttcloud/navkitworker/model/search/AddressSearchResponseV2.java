/*
 * Holds the address parts of a search result in public string fields with no checks, so callers
 * read and write them directly.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * Address component of a search response.
 */
public class AddressSearchResponseV2 {
    public String streetNumber;
    public String streetName;
    public String municipalitySubdivision;
    public String municipality;
    public String countrySubdivision;
    public String postalCode;
    public String countryCode;
    public String country;
    /**
     * Stored apart from countryCode; nothing here keeps the two consistent.
     */
    public String countryCodeISO3;
    public String freeformAddress;

    @Override
    public String toString() {
        // Values are not quoted, so an unset field prints as null and an empty one prints as
        // nothing.
        return "AddressSearchResponseV2{"
                + "streetNumber=" + streetNumber
                + ", streetName=" + streetName
                + ", municipalitySubdivision=" + municipalitySubdivision
                + ", municipality=" + municipality
                + ", countrySubdivision=" + countrySubdivision
                + ", postalCode=" + postalCode
                + ", countryCode=" + countryCode
                + ", country=" + country
                + ", countryCodeISO3=" + countryCodeISO3
                + ", freeformAddress=" + freeformAddress
                + '}';
    }
}
