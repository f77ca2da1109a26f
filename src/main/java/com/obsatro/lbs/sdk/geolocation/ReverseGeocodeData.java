package com.obsatro.lbs.sdk.geolocation;

import java.io.Serializable;

/**
 * One address found for a position.
 */
public class ReverseGeocodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String formattedAddress;
    public String street;
    public String houseNumber;
    /** ISO 3166-1 alpha-2 */
    public String countryCode;
    /** ISO 3166-1 alpha-3 */
    public String countryISO3;
    public double latitude;
    public double longitude;
}
