package com.obsatro.mydrive.commons.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Encapsulation of a contact.
 */
@SuppressWarnings("PMD.TooManyStaticImports")
public class Contact implements Parcelable {

    public static final String BUNDLE_KEY = "Contact";

    private long mId;
    private Optional<String> mDisplayName;
    private Optional<Uri> mThumbnailUri;
    private Optional<Uri> mPhotoUri;
    private final List<ContactAddress> mAddresses;

    /**
     * Constructs an "empty" contact without name, photo or addresses.
     */
    public Contact() {
        // The empty list makes hasAddress return false, and the id stays 0 until setId is called.
        this(null, null, new ArrayList<ContactAddress>());
    }

    /**
     * Constructs a contact that is equal to the {@code contact} argument.
     *
     * @param contact contact to be copied.
     */
    public Contact(final Contact contact) {
        // The address list is new but holds the same ContactAddress objects, so changing an
        // address through the copy changes it in the original too.
        mId = contact.mId;
        mDisplayName = Optional.fromNullable(contact.mDisplayName.orNull());
        mThumbnailUri = Optional.fromNullable(contact.mThumbnailUri.orNull());
        mPhotoUri = Optional.fromNullable(contact.mPhotoUri.orNull());
        mAddresses = new ArrayList<>(contact.mAddresses);
    }

    /**
     * Constructs a contact with specified information. The id is not set and
     * the thumbnail uri is absent.
     *
     * @param displayName contact name or {@code null} if no name is preferred
     * @param photoUri photo uri or {@code null} if no photo is preferred
     * @param addresses contact addresses
     */
    public Contact(final String displayName, final Uri photoUri, final List<ContactAddress> addresses) {
        // Addresses are copied into a new list, so later changes to the argument list do not reach
        // this contact; a null list throws. The given addresses keep whatever index they already
        // had.
        mDisplayName = Optional.fromNullable(displayName);
        mThumbnailUri = Optional.absent();
        mPhotoUri = Optional.fromNullable(photoUri);
        mAddresses = new ArrayList<>();
        mAddresses.addAll(addresses);
    }

    /**
     * Constructs a contact with specified information. The id is not set and
     * the thumbnail uri is absent.
     *
     * @param displayName contact name or {@code null} if no name is preferred
     * @param photoUri photo uri or {@code null} if no photo is preferred
     * @param addresses contact address array
     */
    public Contact(final String displayName, final Uri photoUri, final ContactAddress[] addresses) {
        this(displayName, photoUri, new ArrayList<>(Arrays.asList(addresses)));
    }

    /*package*/Contact(final Parcel in) {
        mId = in.readLong();
        mDisplayName = Optional.fromNullable(in.readString());
        final String thumbnailString = in.readString();
        mThumbnailUri = Optional
                .fromNullable(thumbnailString != null ? Uri.parse(thumbnailString) : null);
        final String photoString = in.readString();
        mPhotoUri = Optional.fromNullable(photoString != null ? Uri.parse(photoString) : null);
        mAddresses = new ArrayList<>();
        in.readTypedList(mAddresses, ContactAddress.CREATOR);
    }

    /**
     * Checks if a contact has an address assigned.
     *
     * @return true if there is an address, false otherwise
     */
    public boolean hasAddress() {
        return !mAddresses.isEmpty();
    }

    public void setId(final long id) {
        mId = id;
    }

    public void setDisplayName(final String displayName) {
        mDisplayName = Optional.fromNullable(displayName);
    }

    public void setThumbnailUri(final Uri uri) {
        mThumbnailUri = Optional.fromNullable(uri);
    }

    public void setPhotoUri(final Uri uri) {
        mPhotoUri = Optional.fromNullable(uri);
    }

    /**
     * The index is the list size before adding, so addresses added one by one to an empty contact
     * get 0, 1, 2. Addresses passed to a constructor keep their own index, so mixing both ways can
     * repeat numbers.
     */
    public void addAddress(final ContactAddress address) {
        address.setIndex(mAddresses.size());
        mAddresses.add(address);
    }

    /**
     * Returns the contact identifier.
     */
    public long getId() {
        return mId;
    }

    /**
     * Returns possible contact name. It may not be present.
     */
    public Optional<String> getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns possible thumbnail image uri. It may be absent.
     */
    public Optional<Uri> getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Returns possible photo uri. It may be absent.
     */
    public Optional<Uri> getPhotoUri() {
        return mPhotoUri;
    }

    /**
     * Returns the contact addresses.
     */
    public List<ContactAddress> getAddresses() {
        // This is the live list; adding through it skips index assignment.
        return mAddresses;
    }

    /**
     * Every part ends with ';', including the last, e.g. "Ann;Main Street 1, 12345 Springfield;".
     */
    @Override
    public String toString() {
        final StringBuilder resultBuilder = new StringBuilder(64);
        if (mDisplayName.isPresent()) {
            resultBuilder.append(mDisplayName.get()).append(';');
        }
        for (ContactAddress address : mAddresses) {
            resultBuilder.append(address.formatAddress()).append(';');
        }
        return resultBuilder.toString();
    }

    /**
     * Equality and hashing cover name, both uris and addresses but not the id, so contacts with
     * different ids and the same data are equal.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this != o) {
            if (null == o || getClass() != o.getClass()) {
                result = false;
            } else {
                final Contact contact = (Contact) o;
                if (!Objects.equal(mDisplayName, contact.mDisplayName)
                    || !Objects.equal(mThumbnailUri, contact.mThumbnailUri)
                    || !Objects.equal(mPhotoUri, contact.mPhotoUri)
                    || !Objects.equal(mAddresses, contact.mAddresses)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDisplayName, mThumbnailUri, mPhotoUri, mAddresses);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mId);
        dest.writeString(mDisplayName.or(""));
        dest.writeString(mThumbnailUri.isPresent() ? mThumbnailUri.get().toString() : null);
        dest.writeString(mPhotoUri.isPresent() ? mPhotoUri.get().toString() : null);
        dest.writeTypedList(mAddresses);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(final Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(final int size) {
            return new Contact[size];
        }
    };

    /**
     * Contacts are sorted alphabetically
     */
    static class ContactComparator implements Comparator<Contact> {
        /**
         * Contacts without a name sort before named ones and compare equal to each other. Primary
         * strength ignores case and accents, so "anna" and "Anna" compare as 0 even when equals is
         * false.
         */
        @Override
        public int compare(final Contact lhs, final Contact rhs) {
            // A collator for the current default locale is created on every comparison.
            final Collator c = Collator.getInstance();
            c.setStrength(Collator.PRIMARY);
            int result = 0;
            if (!lhs.getDisplayName().isPresent()) {
                result = rhs.getDisplayName().isPresent() ? -1 : result;
            } else {
                result = !rhs.getDisplayName().isPresent() ? 1 : c.compare(lhs.getDisplayName().get(), rhs.getDisplayName().get());
            }
            return result;
        }
    }
}
