/*
 * Carries an account-creation request as a Gson-mapped object whose JSON keys match the field
 * names. The constructor sets only the login, locale, region and mail-preference fields, and
 * derives countryISO2, webLanguage and state from its arguments. Every other field stays null on
 * an object built this way and is filled only when Gson reads it from JSON. equals and hashCode
 * both walk all thirty-five fields null-safely, so two requests match only when every field
 * matches, and equal requests get equal hashes.
 */
package com.obsatro.mydrive.authentication.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The non-final fields are never written by code in this class; within it they are read only by
 * equals and hashCode.
 */
@SuppressWarnings( {"unused", "SpellCheckingInspection"})
public class CreateAccount {

    // The constructor does not set this field, so it is null on a newly built request; with Gson's
    // default settings, null fields are left out of the serialized JSON.
    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("userName")
    @Expose
    private final String userName;

    @SerializedName("password")
    @Expose
    private final String password;

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("birthDate")
    @Expose
    private String birthDate;

    @SerializedName("company")
    @Expose
    private String company;

    @SerializedName("telephoneNumber")
    @Expose
    private String telephoneNumber;

    @SerializedName("faxNumber")
    @Expose
    private String faxNumber;

    @SerializedName("mobileNumber")
    @Expose
    private String mobileNumber;

    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("houseNumber")
    @Expose
    private String houseNumber;

    @SerializedName("houseNumberSuffix")
    @Expose
    private String houseNumberSuffix;

    @SerializedName("postalCode")
    @Expose
    private String postalCode;

    @SerializedName("city")
    @Expose
    private String city;

    @SerializedName("district")
    @Expose
    private String district;

    // Holds the state argument, or the country argument when the state is null.
    @SerializedName("state")
    @Expose
    private final String state;

    // Final; holds the locale text from index 3 onward, e.g. "US" for "en_US".
    @SerializedName("countryISO2")
    @Expose
    private final String countryISO2;

    // Holds the output of Boolean.toString, so the JSON carries the string "true" or "false", not
    // a JSON boolean.
    @SerializedName("wantsMail")
    @Expose
    private final String wantsMail;

    @SerializedName("vatNumber")
    @Expose
    private String vatNumber;

    // Filled from the same slice of the locale as countryISO2, so for "en_US" both hold "US".
    @SerializedName("webLanguage")
    @Expose
    private final String webLanguage;

    // The locale exactly as passed, e.g. "en_US".
    @SerializedName("webLocale")
    @Expose
    private final String webLocale;

    @SerializedName("bouncedMail")
    @Expose
    private String bouncedMail;

    @SerializedName("shippingAddress")
    @Expose
    private String shippingAddress;

    @SerializedName("shippingHouseNumber")
    @Expose
    private String shippingHouseNumber;

    @SerializedName("shippingHouseNumberSuffix")
    @Expose
    private String shippingHouseNumberSuffix;

    @SerializedName("shippingPostalCode")
    @Expose
    private String shippingPostalCode;

    @SerializedName("shippingCity")
    @Expose
    private String shippingCity;

    @SerializedName("shippingDistrict")
    @Expose
    private String shippingDistrict;

    @SerializedName("shippingState")
    @Expose
    private String shippingState;

    @SerializedName("shippingCountryISO2")
    @Expose
    private String shippingCountryISO2;

    @SerializedName("validateAddress")
    @Expose
    private String validateAddress;

    // Like the other non-final fields, never assigned in this class; equals checks it after the
    // main chain.
    @SerializedName("created")
    @Expose
    private String created;

    @SerializedName("modified")
    @Expose
    private String modified;

    /**
     * @param username The user name.
     * @param password Password user is entering.
     * @param locale Users locale, e.g. in en_US format.
     * @param country The country the user resides in. Used as state when no state is given.
     * @param state The state the user resides in, or null.
     * @param subscribeToNewsLetter User has elected to subscribe to news. This equals wantsMail
     *                              boolean for the Buenos Aires Server.
     */
    public CreateAccount(final String username, final String password,
            final String locale, final String country, final String state,
            final Boolean subscribeToNewsLetter) {
        // Explicit call to the Object constructor; it does nothing beyond what the implicit call
        // would do.
        super();

        // Only the seven final fields are assigned here, and Java requires each to be set exactly
        // once on every path; that is why state is assigned in both branches below.
        this.userName = username;
        this.password = password;

        // when using en_US format we need the trimmed string starting from index 3
        this.countryISO2 = locale.substring(3);

        // The locale must be non-null and at least three characters long, because both
        // substring(3) calls throw otherwise; a locale of exactly three characters gives an empty
        // countryISO2 and webLanguage.
        this.webLocale = locale;

        // Trace for "en_US": substring(3) skips "en_" and yields "US".
        this.webLanguage = locale.substring(3);

        // A null state falls back to the country: state null with country "NL" sends state "NL".
        // An empty string is not null and is kept as is.
        if (state == null) {
            this.state = country;
        } else {
            this.state = state;
        }
        // Calls toString on the Boolean object, so a null subscribeToNewsLetter throws
        // NullPointerException; Boolean.TRUE becomes "true".
        this.wantsMail = subscribeToNewsLetter.toString();
    }

    @Override
    public boolean equals(Object o) {

        // Single exit point: the result is settled by identity first, then by type, then field by
        // field.
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof CreateAccount)) {
            result = false;
        } else {

            CreateAccount that = (CreateAccount) o;

            // Each term is true when the pair differs. A non-null field is compared with
            // String.equals; a null field counts as different only if the other side is non-null,
            // so two nulls match. Because || short-circuits, evaluation stops at the first
            // difference.
            if ((userId != null ? !userId.equals(that.userId) : that.userId != null) ||
                (userName != null ? !userName.equals(that.userName) : that.userName != null) ||
                (password != null ? !password.equals(that.password) : that.password != null) ||
                (firstName != null ? !firstName.equals(that.firstName) :
                that.firstName != null) ||
                (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null) ||
                (gender != null ? !gender.equals(that.gender) : that.gender != null) ||
                (birthDate != null ? !birthDate.equals(that.birthDate) :
                that.birthDate != null) ||
                (company != null ? !company.equals(that.company) : that.company != null) ||
                (telephoneNumber != null ? !telephoneNumber.equals(that.telephoneNumber) :
                that.telephoneNumber != null) ||
                (faxNumber != null ? !faxNumber.equals(that.faxNumber) :
                that.faxNumber != null) ||
                (mobileNumber != null ? !mobileNumber.equals(that.mobileNumber) :
                that.mobileNumber != null) || (address != null ?
                !address.equals(that.address) : that.address != null)|| (houseNumber != null ?
                !houseNumber.equals(that.houseNumber) : that.houseNumber != null) ||
                (houseNumberSuffix != null ? !houseNumberSuffix.equals(that.houseNumberSuffix) :
                that.houseNumberSuffix != null) || (postalCode != null ?
                !postalCode.equals(that.postalCode) : that.postalCode != null) ||
                (city != null ? !city.equals(that.city) : that.city != null) ||
                (district != null ? !district.equals(that.district) : that.district != null) ||
                (state != null ? !state.equals(that.state) : that.state != null) ||
                (countryISO2 != null ? !countryISO2.equals(that.countryISO2) :
                that.countryISO2 != null) || (wantsMail != null ?
                !wantsMail.equals(that.wantsMail) : that.wantsMail != null) ||
                (vatNumber != null ? !vatNumber.equals(that.vatNumber) :
                that.vatNumber != null) || (webLanguage != null ?
                !webLanguage.equals(that.webLanguage) :
                that.webLanguage != null) || (webLocale != null ?
                !webLocale.equals(that.webLocale) : that.webLocale != null) ||
                (bouncedMail != null ? !bouncedMail.equals(that.bouncedMail) :
                that.bouncedMail != null) || (shippingAddress != null ?
                !shippingAddress.equals(that.shippingAddress) :
                that.shippingAddress != null) || (shippingHouseNumber != null ?
                !shippingHouseNumber.equals(that.shippingHouseNumber) :
                that.shippingHouseNumber != null) ||
                (shippingHouseNumberSuffix != null ?
                !shippingHouseNumberSuffix.equals(that.shippingHouseNumberSuffix) :
                that.shippingHouseNumberSuffix != null) || (shippingPostalCode != null ?
                !shippingPostalCode.equals(that.shippingPostalCode) :
                that.shippingPostalCode != null) || (shippingCity != null ?
                !shippingCity.equals(that.shippingCity) : that.shippingCity != null) ||
                (shippingDistrict != null ?
                !shippingDistrict.equals(that.shippingDistrict) :
                that.shippingDistrict != null) || (shippingState != null ?
                !shippingState.equals(that.shippingState) : that.shippingState != null) ||
                (shippingCountryISO2 != null ?
                !shippingCountryISO2.equals(that.shippingCountryISO2) :
                that.shippingCountryISO2 != null)) {
                // At least one of the first thirty-two fields differs.
                result = false;
            } else if (validateAddress != null ?
                       !validateAddress.equals(that.validateAddress) :
                       that.validateAddress != null) {
                // validateAddress, created and modified are checked one at a time after the chain,
                // with the same outcome as if they were part of it.
                result = false;
            } else if (created != null ? !created.equals(that.created) :
                       that.created != null) {
                result = false;
            } else if (modified != null ? !modified.equals(that.modified) :
                       that.modified != null) {
                result = false;
            } else {
                // Reached only when all thirty-five fields are equal or both null.
                result = true;
            }
        }
        return result;
    }

    // Hashes the same fields that equals compares, so objects that are equal always get equal
    // hashes.
    @Override public int hashCode() {
        // Starts from the first field and folds in each later field as result = 31 * result +
        // fieldHash, where a null field adds 0. Example: userId "a" gives 97; a null userName then
        // gives 31 * 97 + 0 = 3007. int overflow just wraps, which is harmless for a hash.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (birthDate != null ? birthDate.hashCode() : 0);
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + (telephoneNumber != null ? telephoneNumber.hashCode() : 0);
        result = 31 * result + (faxNumber != null ? faxNumber.hashCode() : 0);
        result = 31 * result + (mobileNumber != null ? mobileNumber.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (houseNumber != null ? houseNumber.hashCode() : 0);
        result = 31 * result + (houseNumberSuffix != null ? houseNumberSuffix.hashCode() : 0);
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (district != null ? district.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (countryISO2 != null ? countryISO2.hashCode() : 0);
        result = 31 * result + (wantsMail != null ? wantsMail.hashCode() : 0);
        result = 31 * result + (vatNumber != null ? vatNumber.hashCode() : 0);
        result = 31 * result + (webLanguage != null ? webLanguage.hashCode() : 0);
        result = 31 * result + (webLocale != null ? webLocale.hashCode() : 0);
        result = 31 * result + (bouncedMail != null ? bouncedMail.hashCode() : 0);
        result = 31 * result + (shippingAddress != null ? shippingAddress.hashCode() : 0);
        result = 31 * result + (shippingHouseNumber != null ? shippingHouseNumber.hashCode() : 0);
        result = 31 * result + (shippingHouseNumberSuffix != null ?
                                shippingHouseNumberSuffix.hashCode() : 0);
        result = 31 * result + (shippingPostalCode != null ? shippingPostalCode.hashCode() : 0);
        result = 31 * result + (shippingCity != null ? shippingCity.hashCode() : 0);
        result = 31 * result + (shippingDistrict != null ? shippingDistrict.hashCode() : 0);
        result = 31 * result + (shippingState != null ? shippingState.hashCode() : 0);
        result = 31 * result + (shippingCountryISO2 != null ? shippingCountryISO2.hashCode() : 0);
        result = 31 * result + (validateAddress != null ? validateAddress.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (modified != null ? modified.hashCode() : 0);
        // An object with every field null hashes to 0.
        return result;
    }
}
