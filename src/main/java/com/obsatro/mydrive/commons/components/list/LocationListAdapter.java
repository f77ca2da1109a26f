/*
 * Binds LocationListItem objects to rows of a caller-supplied layout containing three text views
 * and an icon. getView keeps a holder in each row's tag, fills in the texts and icon, and
 * registers the holder as the item's text listener so that later setText calls update the visible
 * row directly. Because rows are recycled, the holder detaches from its previous item before
 * binding a new one. Icons are loaded once per resource id into a cache shared by all adapters.
 */
package com.obsatro.mydrive.commons.components.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.commons.R;

public class LocationListAdapter<T> extends ArrayAdapter<LocationListItem<T>> {
    /**
     * Static cache keyed by drawable resource id and shared by every adapter instance; each
     * Drawable object is reused by every row that shows that icon.
     */
    private final static SparseArray<Drawable> sIcons = new SparseArray<>();
    private final Context mContext;
    private final int mResId;

    public LocationListAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        mResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemViewHolder viewHolder;
        if (convertView == null) {
            // The layout passed to the constructor must contain the four ids looked up below.
            convertView = LayoutInflater.from(mContext).inflate(mResId, parent, false);
            viewHolder = new ListItemViewHolder();
            viewHolder.mPrimary = (TextView) convertView.findViewById(R.id.tv_list_control_primary);
            viewHolder.mSecondary = (TextView) convertView.findViewById(R.id.tv_list_control_secondary);
            viewHolder.mTertiary = (TextView) convertView.findViewById(R.id.tv_list_control_tertiary);
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_list_control_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListItemViewHolder) convertView.getTag();
            if (viewHolder != null) {
                // Detaches the recycled row from its old item, so later text changes on that item
                // no longer affect this row.
                viewHolder.mItem.setOnListItemTextChangedListener(null);
            }
        }
        LocationListItem<T> item = getItem(position);
        viewHolder.mPrimary.setText(item.getText(LocationListItem.PRIMARY_TEXT_INDEX));
        String secondaryText = item.getText(LocationListItem.SECONDARY_TEXT_INDEX);
        // Empty secondary text hides the view; otherwise the text is rendered as HTML, which is
        // how the bold button text of ADD_HOME and ADD_WORK items is displayed.
        if (secondaryText.isEmpty()) {
            viewHolder.mSecondary.setVisibility(View.GONE);
        } else {
            viewHolder.mSecondary.setVisibility(View.VISIBLE);
            viewHolder.mSecondary.setText(Html.fromHtml(secondaryText));
        }
        String tertiaryText = item.getText(LocationListItem.TERTIARY_TEXT_INDEX);
        // Tertiary text is shown as plain text, not HTML.
        if (tertiaryText.isEmpty()) {
            viewHolder.mTertiary.setVisibility(View.GONE);
        } else {
            viewHolder.mTertiary.setVisibility(View.VISIBLE);
            viewHolder.mTertiary.setText(tertiaryText);
        }
        viewHolder.mItem = item;
        // Registering the holder replaces any listener the item already had, so an item updates
        // only the last row it was bound to.
        item.setOnListItemTextChangedListener(viewHolder);

        Drawable iconDrawable = getIconDrawable(item.getDrawableResId(), mContext);
        viewHolder.mIcon.setImageDrawable(iconDrawable);
        return convertView;
    }

    /**
     * Loads a drawable on the first request for its id and returns the cached instance afterwards,
     * even when a different context is passed.
     */
    private static Drawable getIconDrawable(final int resId, final Context context) {
        Drawable drawable = sIcons.get(resId);
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, resId);
            sIcons.put(resId, drawable);
        }
        return drawable;
    }

    public static class ListItemViewHolder implements LocationListItem.OnListItemTextChangedListener {
        LocationListItem<?> mItem;
        TextView mPrimary;
        TextView mSecondary;
        TextView mTertiary;
        public ImageView mIcon;

        protected ListItemViewHolder() {
        }

        @Override
        public void onListItemTextChanged(LocationListItem<?> sender, int textIndex, String newText) {
            // Ignores events from any item other than the one this row currently shows.
            if (mItem != sender) {
                return;
            }
            switch (textIndex) {
            case LocationListItem.PRIMARY_TEXT_INDEX:
                mPrimary.setText(newText);
                break;
            case LocationListItem.SECONDARY_TEXT_INDEX:
                if (newText.isEmpty()) {
                    mSecondary.setVisibility(View.GONE);
                } else {
                    mSecondary.setVisibility(View.VISIBLE);
                    mSecondary.setText(Html.fromHtml(newText));
                }
                break;
            case LocationListItem.TERTIARY_TEXT_INDEX:
                if (newText.isEmpty()) {
                    mTertiary.setVisibility(View.GONE);
                } else {
                    mTertiary.setVisibility(View.VISIBLE);
                    mTertiary.setText(newText);
                }
                break;
            default:
                // Only indexes 0 to 2 exist, and LocationListItem.checkIndex rejects any other
                // index before the listener runs.
                throw new IllegalArgumentException("Unknown index: " + textIndex);
            }
        }
    }
}
