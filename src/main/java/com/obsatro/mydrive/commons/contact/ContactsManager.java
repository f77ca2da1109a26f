package com.obsatro.mydrive.commons.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Reads and changes contacts in the phone's contacts provider.
 */
@Log(tag = "ContactsManager")
public class ContactsManager {

    private final ContentResolver mContentResolver;

    public ContactsManager(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Writes the address into the structured postal address row with the given id.
     *
     * @param addressId id of the {@link StructuredPostal} data row.
     * @param address   the new address.
     */
    public void editContactAddress(final long addressId, final ContactAddress address) {
        final ContentValues values = new ContentValues();
        values.put(StructuredPostal.STREET, address.getStreet());
        values.put(StructuredPostal.POSTCODE, address.getPostCode());
        values.put(StructuredPostal.CITY, address.getCity());
        values.put(StructuredPostal.REGION, address.getRegion());
        values.put(StructuredPostal.COUNTRY, address.getCountry());
        values.putNull(StructuredPostal.FORMATTED_ADDRESS);
        final int rows = mContentResolver.update(ContactsContract.Data.CONTENT_URI, values,
                ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(addressId), StructuredPostal.CONTENT_ITEM_TYPE});
        Logger.d("Updated %d address row(s) with id %d", rows, addressId);
    }

    /**
     * @return whether the contact has a raw contact that may be changed (not read-only).
     */
    public boolean isContactEditable(final long contactId) {
        final Cursor cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY},
                ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 0) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
