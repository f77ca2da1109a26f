package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Class that persists a catalog of the last new updates to database. It can compare the latest list with the current one.
 */
@SuppressWarnings("WeakerAccess")
@Log(tag = "CatalogPersisterAndComparator")
public class CatalogPersisterAndComparator extends SQLiteOpenHelper {

    /**
     * Built from the application context, so the singleton does not hold an activity.
     */
    private static CatalogPersisterAndComparator mInstance = null;

    private static final String DATABASE_NAME = "LastUpdatePackagesListDatabase";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "LastUpdatePackages";
    private static final String PRODUCT_GROUP_ID_KEY = "ProductGroupId";
    private static final String BASELINE_ID_KEY = "BaselineId";
    private static final String SUPPLIER_ID_KEY = "SupplierId";
    private static final String PRODUCT_ID_KEY = "ProductId";
    private static final String REGION_ID_KEY = "RegionId";
    private static final String FROM_VERSION_ID_KEY = "FromVersionId";
    private static final String VERSION_ID_KEY = "VersionId";

    /**
     * No key or uniqueness constraint. Each store drops and refills the table, so it only holds
     * the latest catalog.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    PRODUCT_GROUP_ID_KEY + " INTEGER, " +
                    BASELINE_ID_KEY + " INTEGER, " +
                    SUPPLIER_ID_KEY + " INTEGER, " +
                    PRODUCT_ID_KEY + " INTEGER, " +
                    REGION_ID_KEY + " INTEGER, " +
                    FROM_VERSION_ID_KEY + " INTEGER, " +
                    VERSION_ID_KEY + " INTEGER);";


    public static CatalogPersisterAndComparator getInstance(Context ctx) {
        if(mInstance == null) {
            mInstance = new CatalogPersisterAndComparator(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private CatalogPersisterAndComparator(Context context) {
        super(context, DATABASE_NAME,  null, DATABASE_VERSION);
    }

    /**
     * @param lastCatalog Catalog to check changes for
     * @return boolean saying if there are new updates.
     */
    public boolean containsNewUpdates(@Nullable UpdatePackage[] lastCatalog) {
        // A null catalog never counts as new. An empty catalog also gives false because there is
        // nothing to look up.
        return lastCatalog != null && isAnyChangeSinceLastStored(lastCatalog);
    }

    /**
     * @param catalog [in] UpdatePackage[] to be persisted. Will overwrite previously known catalog.
     */
    public void storeCatalog(UpdatePackage[] catalog) {
        // Replaces the whole stored catalog, not just the packages that changed.
        persistCatalogToSqlite(catalog);
    }

    /**
     * @param lastCatalog new last update package catalog.
     * @return boolean saying if there were changes over the stored last catalog.
     */
    private boolean isAnyChangeSinceLastStored(UpdatePackage[] lastCatalog) {
        // Open DB and create table if not existed.
        SQLiteDatabase db = getWritableDatabase();
        // Created explicitly because storing drops the table, and onCreate only runs when the
        // database file is first created.
        try {
            createTableIfNotExists(db);
        } finally {
            db.close();
        }

        // noinspection TryFinallyCanBeTryWithResources
        try {
            db = getReadableDatabase();

            // A package counts as known only if one row matches all seven ids. One difference,
            // such as a new VersionId, makes it new. The loop returns at the first unknown
            // package.
            for (UpdatePackage updatePackage : lastCatalog) {
                final String queryString = "SELECT * FROM " + TABLE_NAME
                        + " WHERE " + PRODUCT_GROUP_ID_KEY + " = " + updatePackage.getProductGroupId()
                        + " AND " + BASELINE_ID_KEY + " = " + updatePackage.getBaselineId()
                        + " AND " + SUPPLIER_ID_KEY + " = " + updatePackage.getSupplierId()
                        + " AND " + PRODUCT_ID_KEY + " = " + updatePackage.getProductId()
                        + " AND " + REGION_ID_KEY + " = " + updatePackage.getRegionId()
                        + " AND " + FROM_VERSION_ID_KEY + " = " + updatePackage.getFromVersionId()
                        + " AND " + VERSION_ID_KEY + " = " + updatePackage.getVersionId();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(queryString, null);
                    // If any package is not stored yet, update is required. Thus return true.
                    if(cursor.getCount() <= 0) {
                        return true;
                    }
                } catch (Throwable th) {
                    Logger.e(th.getMessage() + " " + th.getStackTrace());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteException e1) {
            // A database error here ends the check, and the method reports no new updates.
            Logger.e(e1, "Failed during CatalogPersister database read");
        } finally {
            try {
                db.close();
            } catch (SQLiteException e2) {
                Logger.e(e2, "CatalogPersister database close() failure");
            }
        }

        // All have been checked, no changes exist.
        return false;
    }

    /**
     * @param catalog UpdatePackage[] to persist. Replaces the previously stored catalog.
     */
    private void persistCatalogToSqlite(UpdatePackage[] catalog) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            // First make sure to only have the last catalog stored.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // Now insert all items.
            createTableIfNotExists(db);
            // Duplicate packages in the catalog give duplicate rows, which the match query still
            // finds.
            for (UpdatePackage updatePackage : catalog) {
                ContentValues values = new ContentValues();
                values.put(PRODUCT_GROUP_ID_KEY, updatePackage.getProductGroupId());
                values.put(BASELINE_ID_KEY, updatePackage.getBaselineId());
                values.put(SUPPLIER_ID_KEY, updatePackage.getSupplierId());
                values.put(PRODUCT_ID_KEY, updatePackage.getProductId());
                values.put(REGION_ID_KEY, updatePackage.getRegionId());
                values.put(FROM_VERSION_ID_KEY, updatePackage.getFromVersionId());
                values.put(VERSION_ID_KEY, updatePackage.getVersionId());

                // Insert the row into the table
                db.insert(TABLE_NAME, null, values);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableIfNotExists(db);
    }

    /**
     * IF NOT EXISTS means repeated calls leave an existing table and its rows untouched.
     */
    private void createTableIfNotExists(SQLiteDatabase db) {
        db.execSQL(DICTIONARY_TABLE_CREATE);
    }


    /**
     * At version 1 there is nothing to migrate. Raising DATABASE_VERSION calls this and leaves the
     * existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
