package com.obsatro.mydrive.gui.list;

import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateInstallPackageWrapper;

/**
 * An immutable list row; its type decides which fields are meaningful.
 */
public class MapUpdateRow {

    /**
     * The types run from 0 to 4 and serve as adapter view types; TYPE_COUNT must stay one above
     * the largest type when a type is added.
     */
    public static final int TYPE_HEADER         = 0;
    public static final int TYPE_ITEM           = 1;
    public static final int TYPE_EMPTY          = 2;
    public static final int TYPE_CATALOG_UPDATE_IN_PROGRESS = 3;
    public static final int TYPE_CATALOG_NO_UPDATES = 4;
    public static final int TYPE_COUNT          = 5;

    /**
     * The wrapped package of an item row, null for other row types
     */
    public final MapUpdateInstallPackageWrapper mInstalledPackageWrapper;

    /**
     * The primary text of the row
     */
    public final String  mPrimaryText;

    /**
     * The secondary text of the row
     */
    public final String  mSecondaryText;

    /**
     * Indicates to which type this row belongs
     */
    public final int     mType;

    /**
     * Indicates which fragment hosts these maps
     */
    public final boolean mIsAddFragment;


    /**
     * Constructor
     * @param primaryText value of {@link #mPrimaryText}
     * @param secondaryText value of {@link #mSecondaryText}
     * @param isAddFragment value of {@link #mIsAddFragment}
     * @param type value of {@link #mType}
     */
    public MapUpdateRow(final String primaryText, final String secondaryText, final boolean isAddFragment, final int type) {
        // The type is not checked; TYPE_ITEM must not be passed here, because the wrapper is null
        // and item binding reads it.
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mType = type;
        mInstalledPackageWrapper = null;
        mIsAddFragment = isAddFragment;
    }


    /**
     * Constructor for header rows
     * @param primaryText value of {@link #mPrimaryText}
     * @param isAddFragment value of {@link #mIsAddFragment}
     */
    public MapUpdateRow(final String primaryText, final boolean isAddFragment) {
        mPrimaryText = primaryText;
        // Header rows carry no secondary text.
        mSecondaryText = "";
        mType = TYPE_HEADER;
        mInstalledPackageWrapper = null;
        this.mIsAddFragment = isAddFragment;
    }


    /**
     * Constructor for item rows
     * @param primaryText value of {@link #mPrimaryText}
     * @param packageWrapper {@link MapUpdateInstallPackageWrapper} representing the maps
     * @param isAddFragment value of {@link #mIsAddFragment}
     */
    public MapUpdateRow(final String primaryText, final MapUpdateInstallPackageWrapper packageWrapper, final boolean isAddFragment) {
        // For item rows the adapter shows the package name, not this text.
        mPrimaryText = primaryText;
        mSecondaryText = "";
        mType = TYPE_ITEM;
        mInstalledPackageWrapper = packageWrapper;
        mIsAddFragment = isAddFragment;
    }
}
