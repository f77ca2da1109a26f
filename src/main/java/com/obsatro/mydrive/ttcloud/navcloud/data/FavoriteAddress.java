/*
 * Describes a favorite's address as the JSON value stored in a NavCloud location's address
 * attribute. toJson writes every field with Gson, so the field names are the stored keys, and
 * renaming one changes what parseAddressFromJson can read back. Parsing returns only the formatted
 * address.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

public class FavoriteAddress {

    /**
     * Origin tags; the constructor sets NKW and callers may override it, as createLocation does
     * with LBS.
     */
    public static final String LBS = "LBS";
    public static final String NKW = "NKW";
    private static final String TAG = "FavoriteAddress";

    private String street;
    private String number;
    private String postcode;
    private String place;
    private String countryCodeISO3;
    private String formattedAddress;
    private String origin;

    public FavoriteAddress( @NonNull String formattedAddress ) {
        this.formattedAddress = Address.unformatAddress(formattedAddress);
        this.origin = FavoriteAddress.NKW;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Returns null for null or empty input and for any text that fails to parse, including JSON
     * null, whose result throws on access and is caught here.
     */
    public static String parseAddressFromJson( @Nullable String addressJson ) {
        if (!TextUtils.isEmpty(addressJson)) {
            try {
                FavoriteAddress favoriteAddress = new Gson().fromJson(addressJson,
                        FavoriteAddress.class);
                return favoriteAddress.getFormattedAddress();
            } catch (Exception e) {
                Log.w(TAG, "Could not parse location's address attribute");
            }
        }

        return null;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet( String street ) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber( String number ) {
        this.number = number;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode( String postcode ) {
        this.postcode = postcode;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace( String place ) {
        this.place = place;
    }

    public String getCountryCodeISO3() {
        return countryCodeISO3;
    }

    public void setCountryCodeISO3( String countryCodeISO3 ) {
        this.countryCodeISO3 = countryCodeISO3;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress( String formattedAddress ) {
        this.formattedAddress = formattedAddress;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin( String origin ) {
        this.origin = origin;
    }
}
