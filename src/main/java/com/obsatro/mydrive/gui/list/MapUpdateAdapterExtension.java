/*
 * Reuses the base adapter to build each row, then changes item rows whose package is downloading:
 * the state switcher the base made visible is hidden again. It also overrides the progress text,
 * which the base getView calls while filling a downloading row, so that text is set from this
 * class during the super call.
 */
package com.obsatro.mydrive.gui.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateInstallPackageWrapper;

/**
 * Customized implementation to create the rows for the list.
 */
public class MapUpdateAdapterExtension extends MapUpdateAdapter {

    /**
     * Constructor.
     * @param context      The current context.
     * @param onClickListener to be notified when the state controls of an item are clicked
     */
    public MapUpdateAdapterExtension(Context context, View.OnClickListener onClickListener) {
        super(context, onClickListener);
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Runs first because the base inflates or reuses the view, sets the holder tag and sets
        // visibilities that the changes below must overwrite.
        View ret = super.getView(position, convertView, parent);

        int rowType = getItemViewType(position);
        if (rowType == MapUpdateRow.TYPE_ITEM) {
            MapUpdateRow row = getItem(position);
            InstalledPackage installedPackage = row.mInstalledPackageWrapper.getInstalledPackage();
            MapUpdateAdapter.MapUpdateViewHolder holder = (MapUpdateAdapter.MapUpdateViewHolder)ret.getTag();

            switch (installedPackage.getState()) {
                case kDownloadInProgress:
                    // The base showed child 1 of the switcher for this state, so hiding it here
                    // must come after the super call.
                    holder.stateSwitcher.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        return ret;

    }


    @Override
    protected void setInProgressText(final TextView textView, final MapUpdateInstallPackageWrapper installedPackageWrapper) {
        // Shows a fixed string, so the base's percentage suffix, such as " (40%)", is dropped.
        textView.setText("" + getContext().getString(R.string.tt_favorite_fragment_mapupdate_downloading));
    }
}
