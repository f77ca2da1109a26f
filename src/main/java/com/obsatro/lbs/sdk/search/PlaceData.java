package com.obsatro.lbs.sdk.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;

/**
 * A place record filled from a search response or a Parcel. Equality and hashing depend on id
 * alone, so two records with the same id but different details are equal.
 */
public class PlaceData implements Parcelable
{

    /**
     * place names
     */
    private String name;

    /**
     * identification name
     */
    private String id;

    /**
     * search id
     */
    private String searchId;

    /**
     * source
     */
    private int source;

    /**
     * distance
     */
    private float distance;

    /**
     * wgs location
     */
    private Coordinates location;

    /**
     * phone number
     */
    private String phone;

    /**
     * email
     */
    private String email;

    /**
     * website
     */
    private String website;

    /**
     * details page
     */
    private String detailsPageURL;

    /**
     * opening hour details
     */
    private String openingHourDetails;

    /**
     * profile
     */
    private String profile;

    /**
     * formatted address
     */
    private String formattedAddress;

    /**
     * zipCode
     */
    private String zipCode;

    /**
     * city
     */
    private String city;

    /**
     * country
     */
    private String country;

    /**
     * street
     */
    private String street;

    /**
     * house number
     */
    private String houseNumber;

    /**
     * house number addition
     */
    private String houseNumberAddition;

    /**
     * whether the place is a paid listing
     */
    private boolean paid;

    /**
     * id of the first category of the place
     */
    private int firstCategoryId;

    /**
     * name of the first category of the place
     */
    private String firstCategoryName;

    /**
     * @return the searchId
     */
    public String getSearchId() {
        return searchId;
    }

    /**
     * @param searchId the searchId to set
     */
    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    /**
     * @return the openingHourDetails
     */
    public String getOpeningHourDetails() {
        return openingHourDetails;
    }

    /**
     * @param openingHourDetails the openingHourDetails to set
     */
    public void setOpeningHourDetails(String openingHourDetails) {
        this.openingHourDetails = openingHourDetails;
    }

    /**
     * @return the profile
     */
    public String getProfile() {
        return profile;
    }

    /**
     * @param profile the profile to set
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * @return the zipCode
     */
    public String getZipCode() {
        return zipCode;
    }

    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @return the houseNumber
     */
    public String getHouseNumber() {
        return houseNumber;
    }

    /**
     * @return the houseNumberAddition
     */
    public String getHouseNumberAddition() {
        return houseNumberAddition;
    }

    /**
     * @return the paid flag
     */
    public boolean isPaid() {
        return paid;
    }

    /**
     * @param city the city to set
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @param country the country to set
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @param street the street to set
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * @param houseNumber the houseNumber to set
     */
    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    /**
     * @param houseNumberAddition the houseNumberAddition to set
     */
    public void setHouseNumberAddition(String houseNumberAddition) {
        this.houseNumberAddition = houseNumberAddition;
    }

    /**
     * @param paid the paid flag to set
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * @param zipCode the zipCode to set
     */
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * @return the formattedAddress
     */
    public String getFormattedAddress() {
        return formattedAddress;
    }

    /**
     * @param formattedAddress the formattedAddress to set
     */
    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param source the source to set
     */
    public void setSource(int source) {
        this.source = source;
    }

    /**
     * @param dis the distance to set
     */
    public void setDistance(float dis) {
        distance = dis;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(Coordinates location) {
        this.location = location;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @param website the website to set
     */
    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * @param detailsPageURL the detailsPageURL to set
     */
    public void setDetailsPageURL(String detailsPageURL) {
        this.detailsPageURL = detailsPageURL;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the source
     */
    public int getSource() {
        return source;
    }

    /**
     * @return the distance
     */
    public float getDistance() {
        return distance;
    }

    /**
     * @return the wgs Location
     */
    public Coordinates getWgsLocation() {
        return location;
    }

    /**
     * @return the telephone number
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the website
     */
    public String getWebsite() {
        return website;
    }

    /**
     * @return the detailsPageURL
     */
    public String getDetailsPageURL() {
        return detailsPageURL;
    }

    /**
     * @return the firstCategoryName
     */
    public String getFirstCategoryName() {
        return firstCategoryName;
    }

    /**
     * @param firstCategoryName the firstCategoryName to set
     */
    public void setFirstCategoryName(String firstCategoryName) {
        this.firstCategoryName = firstCategoryName;
    }

    /**
     * @return the firstCategoryId
     */
    public int getFirstCategoryId() {
        return firstCategoryId;
    }

    /**
     * @param firstCategoryId the firstCategoryId to set
     */
    public void setFirstCategoryId(int firstCategoryId) {
        this.firstCategoryId = firstCategoryId;
    }

    /**
     * @param parser
     * @throws JsonParseException
     * @throws IOException
     */
    public final void allPlaceDetails(JsonParser parser) throws JsonParseException, IOException {

        // Created before the loop so latitude and longitude can each be set as they arrive; if
        // neither appears, the location is a default Coordinates, not null.
        setLocation(new Coordinates());

        // Expects the parser on the START_OBJECT of one place and stops on its matching
        // END_OBJECT, which is where the caller expects it. Each pass reads a field name, then
        // moves to its value.
        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String placeFieldName = parser.getCurrentName();
            parser.nextToken();

            if ("@id".equals(placeFieldName)) {
                setId(parser.getText());
            }
            else if ("source".equals(placeFieldName)) {
                setSource(parser.getIntValue());
            }
            else if ("name".equals(placeFieldName)) {
                setName(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("distance".equals(placeFieldName)) {
                // A value that is not a number makes Float.valueOf throw NumberFormatException,
                // and a null makes it throw NullPointerException; neither is caught here.
                setDistance(Float.valueOf(SDKUtils.getValueFromJsonObject(parser)));
            }
            else if ("latitude".equals(placeFieldName)) {
                getWgsLocation().setLat(parser.getDoubleValue());
            }
            else if ("longitude".equals(placeFieldName)) {
                getWgsLocation().setLon(parser.getDoubleValue());
            }
            else if ("phone".equals(placeFieldName)) {
                setPhone(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("email".equals(placeFieldName)) {
                setEmail(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("website".equals(placeFieldName)) {
                setWebsite(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("detailsPageURL".equals(placeFieldName)) {
                setDetailsPageURL(parser.getText());
            }
            else if ("formattedAddress".equals(placeFieldName)) {
                setFormattedAddress(parser.getText());
            }
            else if ("zipcode".equals(placeFieldName)) {
                setZipCode(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("city".equals(placeFieldName)) {
                // Only the "$" entry is kept as the city; "@id" is read and dropped.
                setCity(SDKUtils.getDictFromJsonObject(parser, "@id", "$").get("$"));
            }
            else if ("country".equals(placeFieldName)) {
                // The country is stored as its ISO3 code, not a display name.
                setCountry(SDKUtils.getDictFromJsonObject(parser, "@id", "$", "@countryISO2",
                        "@countryISO3").get("@countryISO3"));
            }
            else if ("street".equals(placeFieldName)) {
                setStreet(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("houseNumber".equals(placeFieldName)) {
                setHouseNumber(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("houseNumberAddition".equals(placeFieldName)) {
                setHouseNumberAddition(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("categories".equals(placeFieldName)) {
                parseCategories(parser);
            }
            else if ("matchedKeywords".equals(placeFieldName)) {
                parseMatchedKeywords(parser);
            }
            else if ("profile".equals(placeFieldName)) {
                setProfile(SDKUtils.getValueFromJsonObject(parser));
            }
            else if ("openingHours".equals(placeFieldName)) {
                parseOpeningHours(parser);
            }
            else {
                // On an object or array this jumps to its matching end, so a nested END_OBJECT
                // cannot end the loop early; on a scalar value it does nothing.
                parser.skipChildren();
            }
        }

    }

    /**
     * @param parser
     */
    private void parseOpeningHours(JsonParser parser) throws JsonParseException, IOException {
    }

    /**
     * @param parser
     * @throws IOException
     * @throws JsonParseException
     */
    private void parseCategories(JsonParser parser) throws IOException, JsonParseException {
    }

    /**
     * @param parser
     * @throws IOException
     * @throws JsonParseException
     */
    public void parseMatchedKeywords(JsonParser parser) throws IOException, JsonParseException {
    }

    /**
     * will return in following format streetName ,houseNumber hn,+ \nzip,city
     *
     * @return the address in a multiline String
     */
    public String adressMultipleLine() {

        // Missing parts appear as the text "null" through string concatenation. Example: street
        // "Main", number "5", no addition, zip "1000", city "Town" gives "Main,5,\n1000,Town".
        if (null != this.getHouseNumberAddition()) {
            return (this.getStreet() + "," + this.getHouseNumber() + "," + this.getHouseNumberAddition() + ",\n" +
                    this.getZipCode() + "," + this.getCity());
        }
        else {
            return (this.getStreet() + "," + this.getHouseNumber() + ",\n" + this.getZipCode() + "," + this.getCity());
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id is hashed, to agree with equals; a null id gives 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to a plain PlaceData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlaceData other = (PlaceData) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        }
        else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
     * @return the address in a single line String
     */
    public String adressSingleLine() {
        // Null parts are left out, and no separator is put between street and number or before the
        // city. Example: "Main", "5", "A", "Town" gives "Main5,ATown"; without an addition it
        // gives "Main5,Town".
        StringBuilder adressSingleLine = new StringBuilder();
        if (null != this.getStreet()) {
            adressSingleLine.append(this.getStreet());
        }

        if (null != this.getHouseNumber()) {
            if (null != this.getHouseNumberAddition()) {
                adressSingleLine.append(this.getHouseNumber() + "," + this.getHouseNumberAddition());
            }
            else {
                adressSingleLine.append(this.getHouseNumber() + ",");
            }
        }

        if (null != this.getCity()) {
            adressSingleLine.append(this.getCity());
        }

        return adressSingleLine.toString();
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format and must match the read order in
        // PlaceData(Parcel) field for field; a field added, removed or moved on one side alone
        // shifts every later read.
        dest.writeString(getName());
        dest.writeString(getId());
        dest.writeString(getSearchId());
        dest.writeInt(getSource());
        dest.writeFloat(getDistance());
        dest.writeParcelable(this.location, flags);
        dest.writeString(getPhone());
        dest.writeString(getEmail());
        dest.writeString(getWebsite());
        dest.writeString(getDetailsPageURL());
        // The flag is stored as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(paid ? 1 : 0);
        dest.writeString(getZipCode());
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(getStreet());
        dest.writeString(getHouseNumber());
        dest.writeString(getHouseNumberAddition());
        dest.writeString(getProfile());
        dest.writeString(getFormattedAddress());
        dest.writeString(getOpeningHourDetails());
        // These four null arrays only hold slots in the layout; the reader must consume exactly
        // four arrays before reading the category name and id.
        dest.writeParcelableArray(null, flags);
        dest.writeParcelableArray(null, flags);
        dest.writeParcelableArray(null, flags);
        dest.writeParcelableArray(null, flags);
        dest.writeString(getFirstCategoryName());
        dest.writeInt(getFirstCategoryId());

    }

    /**
     * All fields start as null, zero or false; the response parser relies on this before calling
     * allPlaceDetails.
     */
    public PlaceData() {
        super();
    }

    public PlaceData(String id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    /**
     * Android locates this field by the name CREATOR when unmarshalling, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<PlaceData> CREATOR = new Parcelable.Creator<PlaceData>() {

        @Override
        public PlaceData createFromParcel(Parcel in) {
            return new PlaceData(in);
        }

        @Override
        public PlaceData[] newArray(int size) {
            return new PlaceData[size];
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the four array slots
     * before the category fields.
     */
    private PlaceData(Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        this.searchId = in.readString();
        this.source = in.readInt();
        this.distance = in.readFloat();
        this.location = in.readParcelable(Coordinates.class.getClassLoader());
        this.phone = in.readString();
        this.email = in.readString();
        this.website = in.readString();
        this.detailsPageURL = in.readString();
        this.paid = in.readInt() == 1 ? true : false;
        this.zipCode = in.readString();
        this.city = in.readString();
        this.country = in.readString();
        this.street = in.readString();
        this.houseNumber = in.readString();
        this.houseNumberAddition = in.readString();
        this.profile = in.readString();
        this.formattedAddress = in.readString();
        this.openingHourDetails = in.readString();
        // the four empty arrays written by writeToParcel
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());
        in.readParcelableArray(PlaceData.class.getClassLoader());
        this.firstCategoryName = in.readString();
        this.firstCategoryId = in.readInt();

    }
}
