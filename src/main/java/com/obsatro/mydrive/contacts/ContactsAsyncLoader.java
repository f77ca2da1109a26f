/*
 * Loads contacts in the background with two queries. The first puts every contact, with name and
 * photo URIs, into a map keyed by id. The second reads every postal-address data row and attaches
 * it to its contact by contact id. The map's values are then sorted by display name with a locale
 * collator and delivered. The delivered list is kept and handed out again when loading restarts,
 * instead of querying anew.
 */
package com.obsatro.mydrive.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.content.AsyncTaskLoader;

import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.commons.contact.ContactAddress;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the phone's contacts with their postal addresses, sorted by display name.
 */
public class ContactsAsyncLoader extends AsyncTaskLoader<List<Contact>> {

    /**
     * Column order matters: loadInBackground reads these columns by index 0 to 3.
     */
    private static final String[] CONTACT_COLUMNS = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

    /**
     * Read by index 0 to 8 in this order; index 0, the contact id, is what links an address row to
     * its contact.
     */
    private static final String[] ADDRESS_COLUMNS = {StructuredPostal.CONTACT_ID, StructuredPostal._ID,
            StructuredPostal.TYPE, StructuredPostal.LABEL, StructuredPostal.STREET, StructuredPostal.CITY,
            StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY};

    private List<Contact> mContacts;

    public ContactsAsyncLoader(final Context appContext) {
        super(appContext);
    }

    @Override
    protected void onStartLoading() {
        // A result from an earlier load is delivered again at once, so only the first start forces
        // a query and a restart returns the kept list.
        if (mContacts != null) {
            deliverResult(mContacts);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(final List<Contact> data) {
        // Every delivered list is stored here, including the one from loadInBackground, so
        // onStartLoading can reuse it.
        mContacts = data;
        super.deliverResult(data);
    }

    @Override
    public List<Contact> loadInBackground() {
        final ContentResolver resolver = getContext().getContentResolver();
        // LinkedHashMap keeps cursor order until the sort and lets address rows find their contact
        // by id.
        final Map<Long, Contact> contacts = new LinkedHashMap<>();

        final Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_COLUMNS,
                null, null, null);
        // A null cursor is skipped and simply yields no contacts from this query, not an error.
        if (contactCursor != null) {
            try {
                while (contactCursor.moveToNext()) {
                    final Contact contact = new Contact();
                    contact.setId(contactCursor.getLong(0));
                    contact.setDisplayName(contactCursor.getString(1));
                    contact.setPhotoUri(toUri(contactCursor.getString(2)));
                    contact.setThumbnailUri(toUri(contactCursor.getString(3)));
                    contacts.put(contact.getId(), contact);
                }
            } finally {
                contactCursor.close();
            }
        }

        // The MIME type is passed as a selection argument, so only structured-postal rows come
        // back.
        final Cursor addressCursor = resolver.query(ContactsContract.Data.CONTENT_URI, ADDRESS_COLUMNS,
                ContactsContract.Data.MIMETYPE + "=?", new String[]{StructuredPostal.CONTENT_ITEM_TYPE}, null);
        if (addressCursor != null) {
            try {
                while (addressCursor.moveToNext()) {
                    final Contact contact = contacts.get(addressCursor.getLong(0));
                    // Address rows whose contact was not returned by the first query are dropped;
                    // one contact may receive several addresses.
                    if (contact != null) {
                        final ContactAddress address = new ContactAddress();
                        address.setId(addressCursor.getLong(1));
                        address.setType(addressCursor.getInt(2));
                        address.setLabel(addressCursor.getString(3));
                        address.setStreet(addressCursor.getString(4));
                        address.setCity(addressCursor.getString(5));
                        address.setRegion(addressCursor.getString(6));
                        address.setPostCode(addressCursor.getString(7));
                        address.setCountry(addressCursor.getString(8));
                        contact.addAddress(address);
                    }
                }
            } finally {
                addressCursor.close();
            }
        }

        final List<Contact> sorted = new ArrayList<>(contacts.values());
        final Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "émile" and "Emile" compare as equal.
        collator.setStrength(Collator.PRIMARY);
        // A contact without a display name compares as the empty string and so sorts first.
        Collections.sort(sorted, (lhs, rhs) -> collator.compare(lhs.getDisplayName().or(""),
                rhs.getDisplayName().or("")));
        return sorted;
    }

    /**
     * A null column stays null instead of being parsed.
     */
    private static Uri toUri(final String uri) {
        return uri == null ? null : Uri.parse(uri);
    }
}
