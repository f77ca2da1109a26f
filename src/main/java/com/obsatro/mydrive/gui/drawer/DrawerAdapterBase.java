/*
 * Binds DrawerMenuEntry items to recycled drawer rows using the view-holder pattern. Subclasses
 * supply shouldDisplayBadge, which getView asks for every row, so badges can be switched on or off
 * as a whole.
 */
package com.obsatro.mydrive.gui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.R;

public abstract class DrawerAdapterBase extends ArrayAdapter<DrawerMenuEntry> {
    private final LayoutInflater mLayoutInflater;
    private final int mListItemResource;

    public DrawerAdapterBase(Context context, int layoutResourceId, DrawerMenuEntry[] data) {
        super(context, layoutResourceId, data);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListItemResource = layoutResourceId;
    }

    /**
     * Reuses convertView when possible. New rows are inflated from the resource given to the
     * constructor, and their child views are cached in a holder stored as the row's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // Passing false for attachToRoot lets the ListView attach the row itself while the
            // parent's layout params still apply.
            row = mLayoutInflater.inflate(mListItemResource, parent, false);
            holder = new ViewHolder();
            holder.mThumbnailImageView = (ImageView) row.findViewById(R.id.iv_menu_item_thumbnail);
            holder.mTitleTextView = (TextView) row.findViewById(R.id.tv_menu_item_title);
            holder.mBadgeFrameLayout = (FrameLayout) row.findViewById(R.id.fl_menu_item_badge);
            holder.mBadgeCountTextView = (TextView) row.findViewById(R.id.tv_menu_item_badge_count);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        DrawerMenuEntry drawerMenuEntry = getItem(position);
        holder.mThumbnailImageView.setImageResource(drawerMenuEntry.mThumbnailResource);
        holder.mTitleTextView.setText(drawerMenuEntry.mTitle);

        // A badge shows only when the subclass allows it and the count is positive. A count of 0
        // or below hides it.
        if (shouldDisplayBadge() && drawerMenuEntry.mBadgeItemCount > 0) {
            holder.mBadgeFrameLayout.setVisibility(View.VISIBLE);
            holder.mBadgeCountTextView.setText(String.valueOf(drawerMenuEntry.mBadgeItemCount));
        } else {
            // The badge must be hidden explicitly, because a recycled row may still be showing a
            // badge from its previous item.
            holder.mBadgeFrameLayout.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Called once per getView, so it should be cheap.
     */
    protected abstract boolean shouldDisplayBadge();

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView mThumbnailImageView;
        TextView mTitleTextView;
        FrameLayout mBadgeFrameLayout;
        TextView mBadgeCountTextView;
    }
}
