package com.obsatro.mydrive.gui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;
import com.obsatro.mydrive.commons.components.MapUpdateDoughnutProgress;
import com.obsatro.mydrive.commons.format.FileSizeFormatter;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateInstallPackageWrapper;

import java.util.ArrayList;

import nl.sylevia.commons.logging.Logger;

/**
 * Implementation to create the rows for the list.
 */
public class MapUpdateAdapter extends ArrayAdapter<MapUpdateRow> {

    /**
     * One listener is shared by the update button and progress control of every item row, so it
     * must tell rows apart from the clicked view.
     */
    private final View.OnClickListener mStateOnClickedListener;
    /**
     * Rows are kept here, not in the ArrayAdapter's own list, so every override reads from this
     * list.
     */
    private ArrayList<MapUpdateRow>    mRows;
    /**
     * A single Animation instance is shared by every catalog spinner the adapter inflates.
     */
    private final Animation            mRotateAnimation;

    /**
     * Indicates if space is available on the head unit for maps
     */
    private boolean mIsFreeMapSpaceAvailableOnHeadUnit = true;


    /**
     * Constructor.
     * @param context The current context.
     * @param stateOnClickedListener to be notified when the state controls of an item are clicked
     */
    public MapUpdateAdapter(final Context context, final View.OnClickListener stateOnClickedListener) {
        // Resource id 0 is passed because getView inflates its own layout for each row type.
        super(context, 0);

        mRotateAnimation = RotateAnimation.generate();

        mRows = new ArrayList<>();
        this.mStateOnClickedListener = stateOnClickedListener;
    }


    /**
     * Add a row to the adapter.
     * @param type The title of the row.
     * @param installedPackageWrapper Wrapped InstalledPackage for maps.
     * @param isAddFragment Indicates if maps are displayed on the add fragment
     */
    public void addRow(final String type, final MapUpdateInstallPackageWrapper installedPackageWrapper, final boolean isAddFragment) {
        // None of the addRow methods or clear notify the list, so callers must refresh it after
        // changing rows.
        mRows.add(new MapUpdateRow(type, installedPackageWrapper, isAddFragment));
    }


    /**
     * Add a row with text.
     * @param primary The primary text of text row.
     * @param secondary The secondary row of the text row.
     * @param isAddFragment Indicates if maps are displayed on the add fragment
     * @param type The type of the row, one of the TYPE_ constants of {@link MapUpdateRow}
     */
    public void addRow(final String primary, final String secondary, final boolean isAddFragment, final int type) {
        mRows.add(new MapUpdateRow(primary, secondary, isAddFragment, type));
    }


    /**
     * Add a row for maps that are in a state.
     * @param type The name of the state.
     * @param isAddFragment Indicates if maps are displayed on the add fragment
     */
    public void addRow(final String type, final boolean isAddFragment) {
        mRows.add(new MapUpdateRow(type, isAddFragment));
    }


    @Override
    public int getViewTypeCount() {
        // ListView requires every getItemViewType result to lie in 0 to count-1; here the types
        // are 0 to 4 and the count is 5.
        return MapUpdateRow.TYPE_COUNT;
    }


    @Override
    public int getCount() {
        return mRows.size();
    }


    @Override
    public int getItemViewType(final int position) {
        // The view type keys recycling, so a convertView always has the layout and holder of this
        // row's type.
        return mRows.get(position).mType;
    }


    /**
     * Returns position of item identified by given wrapper, -1 if not available
     * @param wrapper Wrapper to check
     * @return -1 if item is not available, position of item otherwise
     */
    public int getPosition(final MapUpdateInstallPackageWrapper wrapper) {
        // The scan is linear and returns the first equal wrapper; header, empty and catalog rows
        // have a null wrapper and are skipped.
        int pos = 0;
        for (MapUpdateRow row : mRows) {
            if (row.mInstalledPackageWrapper != null && row.mInstalledPackageWrapper.equals(wrapper)) {
                return pos;
            }
            pos++;
        }

        return -1;
    }


    @Override
    public boolean isEnabled(final int position) {
        // Only item rows are clickable; header, empty and catalog rows are not selectable.
        return mRows.get(position).mType == MapUpdateRow.TYPE_ITEM;
    }


    @Override
    public MapUpdateRow getItem(final int position) {
        return mRows.get(position);
    }


    @Override
    public long getItemId(final int position) {
        // The id is the position, so ids shift whenever rows are inserted before an item.
        return position;
    }

    @Override
    public void clear() {
        mRows.clear();
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View ret = convertView;
        MapUpdateViewHolder holder;
        final int rowType = getItemViewType(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new MapUpdateViewHolder();

            // Which holder fields are set depends on the row type; for catalog rows the holder
            // stays empty.
            if (rowType == MapUpdateRow.TYPE_ITEM) {
                ret = inflater.inflate(R.layout.list_control_map_update_item, parent, false);

                holder.mapStatusIcon = (ImageView) ret.findViewById(R.id.tt_map_status_icon);
                holder.primaryText = (TextView) ret.findViewById(R.id.tt_list_control_region_name);
                holder.secondaryText = (TextView) ret.findViewById(R.id.tt_list_control_region_size);
                holder.updateAvailable = (Button) ret.findViewById(R.id.tt_list_control_button_update_available);
                holder.stateSwitcher = (ViewSwitcher) ret.findViewById(R.id.tt_list_control_view_switcher);
                holder.downloadProgress = (MapUpdateDoughnutProgress) ret.findViewById(R.id.tt_list_control_update_progress);
                holder.warningHeadUnitSpace = (ImageView) ret.findViewById(R.id.tt_list_control_warning_head_unit_space);

            } else if (rowType == MapUpdateRow.TYPE_HEADER) {
                ret = inflater.inflate(R.layout.list_control_category_header, parent, false);
                holder.primaryText = (TextView) ret.findViewById(R.id.tt_title_label);

            } else if (rowType == MapUpdateRow.TYPE_EMPTY) {
                ret = inflater.inflate(R.layout.list_control_empty, parent, false);
                holder.primaryText = (TextView) ret.findViewById(R.id.tv_list_control_primary);
                holder.secondaryText = (TextView) ret.findViewById(R.id.tv_list_control_secondary);

            } else if (rowType == MapUpdateRow.TYPE_CATALOG_UPDATE_IN_PROGRESS) {
                ret = inflater.inflate(R.layout.list_control_map_update_catalog_update, parent, false);

                View catalogUpdateProgress = ret.findViewById(R.id.tt_map_update_catalog_update_progress);
                // The spinner is started only on first inflation; a recycled catalog row keeps its
                // running animation.
                startSpinnerAnimation(catalogUpdateProgress);

            } else if (rowType == MapUpdateRow.TYPE_CATALOG_NO_UPDATES) {
                ret = inflater.inflate(R.layout.list_control_maps_up_to_date, parent, false);
            }

            // Every new view gets a holder, even an empty one, so the cast in the reuse branch
            // always finds one.
            ret.setTag(holder);

        } else {
            holder = (MapUpdateViewHolder) ret.getTag();
        }

        MapUpdateRow row = getItem(position);
        if (rowType == MapUpdateRow.TYPE_ITEM) {
            // Item rows are built with a wrapper, so it is not null here.
            InstalledPackage installedPackage = row.mInstalledPackageWrapper.getInstalledPackage();
            FileSizeFormatter.FormattedFileSize formattedFileSizeObj = FileSizeFormatter.formatFileSize(getContext(),installedPackage.getSizeInBytes());

            holder.primaryText.setText(installedPackage.getName());
            holder.secondaryText.setText(formattedFileSizeObj.toString());
            // Listeners are set on every bind because the view may have been recycled from another
            // item.
            holder.updateAvailable.setOnClickListener(mStateOnClickedListener);
            holder.downloadProgress.setOnClickListener(mStateOnClickedListener);

            // Every branch sets the icon, switcher and warning visibility, because a recycled view
            // still carries the previous item's state.
            switch (installedPackage.getState()) {
                case kUpToDate:
                    holder.mapStatusIcon.setVisibility(View.VISIBLE);
                    holder.mapStatusIcon.setImageResource(R.drawable.ic_map_status_installed);
                    holder.stateSwitcher.setVisibility(View.GONE);
                    holder.warningHeadUnitSpace.setVisibility(View.GONE);
                    break;
                case kUpdateAvailable:  //Special case, same as kNotInstalled
                case kNotInstalled:
                    holder.mapStatusIcon.setVisibility(View.VISIBLE);
                    holder.mapStatusIcon.setImageResource(R.drawable.ic_map_status_add);
                    // Switcher child 0 is shown for states the user can act on, child 1 alongside
                    // the download progress.
                    holder.stateSwitcher.setDisplayedChild(0);
                    holder.stateSwitcher.setVisibility(View.VISIBLE);
                    holder.warningHeadUnitSpace.setVisibility(View.GONE);

                    // This replaces the file size text set above with the version text.
                    setVersionText(holder.secondaryText, installedPackage);
                    break;

                case kDownloadInProgress:
                    holder.mapStatusIcon.setVisibility(View.VISIBLE);
                    holder.mapStatusIcon.setImageResource(R.drawable.ic_map_status_pending);
                    holder.downloadProgress.setProgress(row.mInstalledPackageWrapper.getDownloadPercentage());
                    holder.stateSwitcher.setDisplayedChild(1);
                    holder.stateSwitcher.setVisibility(View.VISIBLE);
                    holder.warningHeadUnitSpace.setVisibility(View.GONE);

                    setInProgressText(holder.secondaryText, row.mInstalledPackageWrapper);
                    break;

                case kUpdateDownloaded: //Both are pending downloads that haven't downloaded and installed in the head unit yet.
                case kSelectedToInstall:
                    holder.mapStatusIcon.setVisibility(View.VISIBLE);
                    holder.mapStatusIcon.setImageResource(R.drawable.ic_map_status_pending);
                    holder.stateSwitcher.setVisibility(View.GONE);

                    // The space warning appears only for packages not yet installed while the head
                    // unit flag says space is lacking.
                    if (installedPackage.isInstalled() || isFreeMapSpaceAvailableOnHeadUnit()) {
                        holder.warningHeadUnitSpace.setVisibility(View.GONE);
                        setUpdatePendingText(holder.secondaryText);
                    } else {
                        setNotEnoughSpaceOnHeadUnitText(holder.secondaryText);
                        holder.warningHeadUnitSpace.setVisibility(View.VISIBLE);
                    }

                    break;

                case kSelectedToRemove:  //Both are pending states (removal)
                case kPrepareToRemove:
                    holder.mapStatusIcon.setVisibility(View.VISIBLE);
                    holder.mapStatusIcon.setImageResource(R.drawable.ic_map_status_pending);

                    //If this fragment is the add maps fragment, get back to a state where the item can be removed
                    if (row.mIsAddFragment) {
                        holder.stateSwitcher.setDisplayedChild(0);
                        holder.stateSwitcher.setVisibility(View.VISIBLE);
                        setVersionText(holder.secondaryText, installedPackage);
                    } else {
                        holder.stateSwitcher.setVisibility(View.GONE);
                        setRemovalPendingText(holder.secondaryText);
                    }

                    holder.warningHeadUnitSpace.setVisibility(View.GONE);
                    break;

                // Error cases
                default:
                    // Unknown states hide all controls; the secondary text keeps the file size set
                    // above.
                    holder.mapStatusIcon.setVisibility(View.GONE);
                    holder.stateSwitcher.setVisibility(View.GONE);;
                    holder.warningHeadUnitSpace.setVisibility(View.GONE);
            }
        } else if (rowType == MapUpdateRow.TYPE_EMPTY) {
            holder.primaryText.setText(row.mPrimaryText);
            holder.secondaryText.setText(row.mSecondaryText);
        } else if (!(rowType == MapUpdateRow.TYPE_CATALOG_UPDATE_IN_PROGRESS || rowType == MapUpdateRow.TYPE_CATALOG_NO_UPDATES)) {
            holder.primaryText.setText(row.mPrimaryText);
        }

        return ret;
    }


    /**
     * Sets the text to display when a map item is being downloaded
     * @param textView view to set text to
     */
    protected void setInProgressText(final TextView textView, final MapUpdateInstallPackageWrapper installedPackageWrapper) {
        // For example, a download at 42 percent shows the string resource followed by " (42%)".
        textView.setText(getContext().getString(R.string.tt_mobile_downloading_update)
                + " (" + String.valueOf(installedPackageWrapper.getDownloadPercentage()) + "%)");
    }


    /**
     * Sets the text to display when a map item will update
     * @param textView view to set text to
     */
    private void setUpdatePendingText(final TextView textView) {
        textView.setText(getContext().getString(R.string.tt_mobile_updates_pending));
    }


    /**
     * Sets the text to display when a map item will be removed
     * @param textView view to set text to
     */
    private void setRemovalPendingText(final TextView textView) {
        textView.setText(getContext().getString(R.string.tt_mobile_removal_pending));
    }


    /**
     * Sets the text that shows the version of the installed map update package
     * @param textView to display version to
     * @param installedPackage installed package representation
     */
    private void setVersionText(final TextView textView, final InstalledPackage installedPackage) {
        UpdatePackage updatePackage = installedPackage.getUpdatePackage();
        // Without an update package the state is only logged, and the text keeps whatever was set
        // before.
        if (updatePackage == null) {
            Logger.e("setVersionText() Unexpected state: " + installedPackage.getState());
            Logger.e(installedPackage.toString());
        } else {
            long sizeInBytes = updatePackage.getSizeInBytes();
            String versionName = updatePackage.getVersionName();
            FileSizeFormatter.FormattedFileSize formattedFileSizeObj = FileSizeFormatter.formatFileSize(getContext(), sizeInBytes);
            // The result has the form "<label> <version> (<formatted size>)".
            textView.setText(getContext().getString(R.string.tt_mobile_update_version)
                    + " " + versionName + " (" + formattedFileSizeObj.toString() + ")");
        }
    }


    /**
     * Sets the version text to inform the user about the fact that not enough space is available for a item selected to install
     * @param textView to set text of
     */
    private void setNotEnoughSpaceOnHeadUnitText(final TextView textView) {
        textView.setText(getContext().getString(R.string.tt_mobile_not_enough_space_on_head_unit));
    }


    /**
     * Set the indicator for space available on the head unit for maps
     * @param isFreeMapSpaceAvailable True when space is available on the head unit
     */
    public void setFreeMapSpaceAvailableOnHeadUnit(final boolean isFreeMapSpaceAvailable) {
        // The flag starts as true and affects only rows bound after the change, so callers refresh
        // the list.
        this.mIsFreeMapSpaceAvailableOnHeadUnit = isFreeMapSpaceAvailable;
    }


    /**
     * Indicates if space is available on the head unit for maps
     * @return True when space is available on the head unit
     */
    public boolean isFreeMapSpaceAvailableOnHeadUnit() {
        return mIsFreeMapSpaceAvailableOnHeadUnit;
    }


    /**
     * Start rotating a view.
     * @param catalogUpdateProgress View to rotate.
     */
    private void startSpinnerAnimation(final View catalogUpdateProgress) {
        // The shared animation object is started on this view.
        catalogUpdateProgress.startAnimation(mRotateAnimation);
    }

    /**
     * Caches row views to avoid repeated lookups; fields stay null for row types whose layout
     * lacks them.
     */
    static class MapUpdateViewHolder {
        public ImageView mapStatusIcon;
        public TextView primaryText;
        public TextView secondaryText;
        public Button updateAvailable;
        public ViewSwitcher stateSwitcher;
        public MapUpdateDoughnutProgress downloadProgress;
        public ImageView warningHeadUnitSpace;
    }
}
