/*
 * Carries an optional coordinate pair, search query and label between Android components as a
 * Parcelable. Each value is wrapped in a Guava Optional, so null inputs become absent.
 */
package com.obsatro.mydrive.commons.imported;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;

public class ImportedLocationBundle implements Parcelable {
    public static final String BUNDLE_KEY = "BUNDLE-IMPORTED-LOCATION-KEY";
    public final Optional<Double> mLatitude;
    public final Optional<Double> mLongitude;
    public final Optional<String> mQuery;
    public final Optional<String> mLabel;

    public ImportedLocationBundle(final Double latitude, final Double longitude, final String query, final String label) {
        mLatitude = Optional.fromNullable(latitude);
        mLongitude = Optional.fromNullable(longitude);
        mQuery = Optional.fromNullable(query);
        mLabel = Optional.fromNullable(label);
    }

    public ImportedLocationBundle(final String query, final String label) {
        this(null, null, query, label);
    }

    /**
     * True only when both coordinates are present; a single coordinate counts as none.
     */
    public boolean containCoordinates(){
        return (mLongitude.isPresent() && mLatitude.isPresent());
    }

    public static final Creator<ImportedLocationBundle> CREATOR = new Creator<ImportedLocationBundle>() {
        @Override
        public ImportedLocationBundle createFromParcel(final Parcel in) {
            return new ImportedLocationBundle(in);
        }

        @Override
        public ImportedLocationBundle[] newArray(final int size) {
            return new ImportedLocationBundle[size];
        }
    };

    public ImportedLocationBundle(final Parcel in) {
        // Reads in the order writeToParcel writes: latitude, longitude, query, label. Changing
        // either side alone would shift the fields.
        this((Double) in.readValue(Double.class.getClassLoader()), (Double) in.readValue(Double.class.getClassLoader()), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // orNull turns absent values back into null; writeValue and writeString record the null,
        // so it reads back as null and becomes absent again.
        dest.writeValue(mLatitude.orNull());
        dest.writeValue(mLongitude.orNull());
        dest.writeString(mQuery.orNull());
        dest.writeString(mLabel.orNull());
    }
}
