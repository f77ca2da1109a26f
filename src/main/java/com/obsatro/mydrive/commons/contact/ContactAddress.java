/*
 * Holds one postal address of a contact as a mutable bean with a type code, label, ids and five
 * text fields, and turns those fields into display strings. Addresses travel between Android
 * components as a Parcelable, written and read field by field in one fixed order. Equality and
 * hash cover only the type and the text fields, so copies that differ in index, id or label still
 * compare equal. Country names come from a lookup map that each instance builds on first use.
 */
package com.obsatro.mydrive.commons.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Encapsulation for a contact address.
 */
@SuppressWarnings({"PMD.TooManyStaticImports", "PMD.ExcessiveClassLength", "PMD.ExcessivePublicCount"})
public class ContactAddress implements Parcelable {

    // Numeric type codes; the two parseType methods map them to and from the string constants
    // below, and any unknown value falls back to OTHER.
    public static final int ADDRESS_TYPE_CUSTOM = 0;
    public static final int ADDRESS_TYPE_HOME = 1;
    public static final int ADDRESS_TYPE_WORK = 2;
    public static final int ADDRESS_TYPE_OTHER = 3;

    public static final String ADDRESS_TYPE_CUSTOM_STRING = "CUSTOM";
    public static final String ADDRESS_TYPE_HOME_STRING = "HOME";
    public static final String ADDRESS_TYPE_WORK_STRING = "WORK";
    public static final String ADDRESS_TYPE_OTHER_STRING = "OTHER";

    // Position of this address in its contact's list; Contact.addAddress sets it to the list size
    // at the time of adding, so the first address gets 0.
    private int mIndex;
    private int mType;
    private long mId;
    private String mLabel;
    private String mCity;
    private String mStreet;
    private String mCountry;
    private String mRegion;
    private String mPostCode;

    // Built lazily by getCountryNameFromIso3Code; it is neither parcelled nor compared, so a copy
    // restored from a parcel builds its own map on the next lookup.
    private Map<String, String> mCodeCountryMap;

    public ContactAddress() {
    }

    // Reads fields in exactly the order writeToParcel writes them; changing one side without the
    // other shifts every following value.
    public ContactAddress(final Parcel in) {
        mIndex = in.readInt();
        mType = in.readInt();
        mId = in.readLong();
        mLabel = in.readString();
        mCity = in.readString();
        mStreet = in.readString();
        mCountry = in.readString();
        mRegion = in.readString();
        mPostCode = in.readString();
    }

    public void setIndex(final int index) {
        mIndex = index;
    }

    public void setType(final int type) {
        mType = type;
    }

    public void setId(final long id) {
        mId = id;
    }

    public void setLabel(final String label) {
        mLabel = label;
    }

    public void setCity(final String city) {
        mCity = city;
    }

    public void setStreet(final String street) {
        mStreet = street;
    }

    // Orders street and house number as they appear in the formatted address: with "Main St", "5"
    // and "5 Main St", the street's index 2 exceeds the house number's index 0, giving "5 Main
    // St"; otherwise, including when neither is found, the street goes first.
    public void setStreet(final String street, final String houseNumber, final String formatedAddress) {
        if (formatedAddress.indexOf(street) > formatedAddress.indexOf(houseNumber)) {
            mStreet = houseNumber + " " + street;
        } else {
            mStreet = street + " " + houseNumber;
        }
    }

    public void setCountry(final String country) {
        mCountry = country;
    }

    public void setRegion(final String region) {
        mRegion = region;
    }

    public void setPostCode(final String postCode) {
        mPostCode = postCode;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getType() {
        return mType;
    }

    public long getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getCity() {
        return mCity;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getPostCode() {
        return mPostCode;
    }

    // Any code other than HOME, WORK or CUSTOM, including out-of-range values, yields "OTHER".
    private static String parseType(final int type) {
        return (type == ADDRESS_TYPE_HOME) ? ADDRESS_TYPE_HOME_STRING :
            ((type == ADDRESS_TYPE_WORK) ? ADDRESS_TYPE_WORK_STRING :
                ((type == ADDRESS_TYPE_CUSTOM) ? ADDRESS_TYPE_CUSTOM_STRING :
                    ADDRESS_TYPE_OTHER_STRING));
    }

    // Matches case-insensitively by upper-casing the input, so "home" gives ADDRESS_TYPE_HOME;
    // unrecognised strings give ADDRESS_TYPE_OTHER.
    public static int parseType(final String type) {
        return ADDRESS_TYPE_HOME_STRING.equals(type.toUpperCase()) ? ADDRESS_TYPE_HOME :
            (ADDRESS_TYPE_WORK_STRING.equals(type.toUpperCase()) ? ADDRESS_TYPE_WORK :
                (ADDRESS_TYPE_CUSTOM_STRING.equals(type.toUpperCase()) ? ADDRESS_TYPE_CUSTOM : ADDRESS_TYPE_OTHER));
    }

    /**
     * Converts the given iso3 country code to the country name
     * @param iso3CountryCode The iso3 country code (ISO 3166-1 Alpha 3) example would be "FRA" for france.
     * @return The display name of the country for the given iso3 code, or an empty string if unknown
     */
    public String getCountryNameFromIso3Code(final String iso3CountryCode) {
        // Filled once per instance from every country code Locale knows, keyed by three-letter
        // code, with the name as getDisplayCountry renders it.
        if (mCodeCountryMap == null) {
            mCodeCountryMap = new HashMap<>();
            final String[] iso2array = Locale.getISOCountries();
            for (final String iso2 : iso2array) {
                final Locale locale = new Locale(Locale.getDefault().getLanguage(), iso2);
                final String code = locale.getISO3Country();
                final String displayName = locale.getDisplayCountry();
                mCodeCountryMap.put(code, displayName);
            }
        }
        // Codes missing from the map, or mapped to an empty name, return an empty string rather
        // than null.
        return TextUtils.isEmpty(mCodeCountryMap.get(iso3CountryCode))? "" : mCodeCountryMap.get(iso3CountryCode);
    }

    /**
     *
     * @return  string with address, ex: ["Main Street 1", "12345", "Springfield"]
     *          method returns  "Main Street 1, 12345 Springfield"
     */
    public String formatAddress() {
        List<String> strings = new ArrayList<>();
        strings.add(mStreet);
        // If both post code and city exist join them with a space, otherwise add them separately
        if (!TextUtils.isEmpty(mPostCode) && !TextUtils.isEmpty(mCity)) {
            strings.add(mPostCode + " " + mCity);
        } else {
            // When only one of post code and city is set, the other is null or empty and gets
            // dropped below; street "Main Street 1", post code "12345" and no city give "Main
            // Street 1, 12345".
            strings.add(mPostCode);
            strings.add(mCity);
        }
        // Dropping null and empty entries keeps missing fields from producing extra separators; an
        // address without street, post code or city yields an empty string.
        strings.removeAll(Collections.singleton(null));
        strings.removeAll(Collections.singleton(""));
        return TextUtils.join(", ", strings);
    }

    /**
     *
     * @return  string with address, ex: ["Main Street 1", "12345", "Springfield", "Region", "Country"]
     *          method returns  "Main Street 1, 12345 Springfield, Region, Country"
     */
    public String formatAddressWithCountry() {
        // Region and country are each appended with ", " only when non-empty, after the street,
        // post code and city part.
        return formatAddress() +
                (TextUtils.isEmpty(mRegion)  ? "" : ", " + mRegion) +
                (TextUtils.isEmpty(mCountry) ? "" : ", " + mCountry);
    }

    @Override
    public String toString() {
        // Unlike formatAddress, null or empty fields stay in the list, so all six slots are joined
        // by spaces.
        List<String> strings = new ArrayList<>();
        strings.add(parseType(mType));
        strings.add(mStreet);
        strings.add(mPostCode);
        strings.add(getRegion());
        strings.add(mCity);
        strings.add(mCountry);
        return TextUtils.join(" ", strings);
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this != o) {
            if (null == o || getClass() != o.getClass()) {
                result = false;
            } else {
                final ContactAddress that = (ContactAddress) o;
                // Index, id and label are left out, so addresses with the same type and text
                // fields compare equal; hashCode uses the same six fields to stay consistent.
                if (!Objects.equal(mType, that.mType)
                    || !Objects.equal(mCity, that.mCity)
                    || !Objects.equal(mStreet, that.mStreet)
                    || !Objects.equal(mCountry, that.mCountry)
                    || !Objects.equal(mRegion, that.mRegion)
                    || !Objects.equal(mPostCode, that.mPostCode)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mType, mCity, mStreet, mCountry, mRegion, mPostCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Order must match the Parcel constructor: index, type, id, label, city, street, country,
        // region, post code.
        dest.writeInt(mIndex);
        dest.writeInt(mType);
        dest.writeLong(mId);
        dest.writeString(mLabel);
        dest.writeString(mCity);
        dest.writeString(mStreet);
        dest.writeString(mCountry);
        dest.writeString(mRegion);
        dest.writeString(mPostCode);
    }

    public static final Creator<ContactAddress> CREATOR = new Creator<ContactAddress>() {
        @Override
        public ContactAddress createFromParcel(final Parcel in) {
            return new ContactAddress(in);
        }

        @Override
        public ContactAddress[] newArray(final int size) {
            return new ContactAddress[size];
        }
    };
}
