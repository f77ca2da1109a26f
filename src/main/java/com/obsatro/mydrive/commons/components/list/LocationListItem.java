/*
 * Model for one row of the location list: three display texts, an icon resource id, an optional
 * object the row stands for, and a Type that separates regular entries from the add-home and
 * add-work buttons. Texts are read and written by index, checked against the range 0 to 2. Each
 * setText notifies the single registered listener, which the adapter sets to the row holder
 * currently showing this item.
 */
package com.obsatro.mydrive.commons.components.list;

import android.content.res.Resources;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.commons.R;

public class LocationListItem<T> {
    /**
     * Starts as three empty strings, so unset texts read as empty, which the adapter treats as
     * hidden.
     */
    private final String[] mTexts = { "", "", "" };
    private final T mRepresentedObject;
    private final int mDrawableResId;
    private final Type mType;
    public static final int PRIMARY_TEXT_INDEX = 0;
    public static final int SECONDARY_TEXT_INDEX = 1;
    public static final int TERTIARY_TEXT_INDEX = 2;
    private OnListItemTextChangedListener mListener;

    public LocationListItem(String primary, String secondary, String tertiary, T representedObject, int drawableResId) {
        mTexts[PRIMARY_TEXT_INDEX] = primary;
        mTexts[SECONDARY_TEXT_INDEX] = secondary;
        mTexts[TERTIARY_TEXT_INDEX] = tertiary;
        mRepresentedObject = representedObject;
        mDrawableResId = drawableResId;
        this.mType = Type.REGULAR;
    }

    /**
     * Button rows set only the secondary text, wrapped in bold tags for HTML rendering, and carry
     * no represented object.
     */
    public LocationListItem(Type type, Resources res) {
        this.mType = type;
        mTexts[SECONDARY_TEXT_INDEX] = "<b>" + res.getString(type.getButtonTextId()) + "</b>";
        mDrawableResId = type.getIconResId();
        mRepresentedObject = null;
    }

    public boolean isTypeOf(Type type) {
        return this.mType.equals(type);
    }

    public String getText(int index) {
        checkIndex(index);
        return mTexts[index];
    }

    /**
     * The item argument, not this, is sent to the listener as sender; the adapter's holder applies
     * the change only when it matches the bound item, so callers should pass the item itself.
     */
    public void setText(LocationListItem<?> item, int textIndex, String text) {
        checkIndex(textIndex);
        mTexts[textIndex] = text;
        if (mListener != null) {
            mListener.onListItemTextChanged(item, textIndex, text);
        }
    }

    private void checkIndex(int index) {
        // An index outside 0 to 2 throws IllegalArgumentException.
        Preconditions.checkArgument(index >= PRIMARY_TEXT_INDEX && index <= TERTIARY_TEXT_INDEX,
                "min index: %s, max index: %s", PRIMARY_TEXT_INDEX, TERTIARY_TEXT_INDEX);
    }

    public T getRepresentedObject() {
        return mRepresentedObject;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public void setOnListItemTextChangedListener(OnListItemTextChangedListener listener) {
        mListener = listener;
    }

    @Override
    public String toString() {
        return mTexts[PRIMARY_TEXT_INDEX] + " " + mTexts[SECONDARY_TEXT_INDEX] + " " + mTexts[TERTIARY_TEXT_INDEX];
    }

    public enum Type {
        /**
         * Arguments are the icon first, then the button text; REGULAR's -1 values are not read by
         * the first constructor, which takes its icon from its caller.
         */
        REGULAR(-1, -1), ADD_HOME(R.drawable.ic_list_home, R.string.tt_mobile_add_home_button), ADD_WORK(
                R.drawable.ic_list_work, R.string.tt_mobile_add_work_button);
        private final int buttonTextId;
        private final int iconResId;

        private Type(int iconResId, int btnNameResId) {
            this.iconResId = iconResId;
            this.buttonTextId = btnNameResId;
        }

        private int getButtonTextId() {
            return buttonTextId;
        }

        private int getIconResId() {
            return iconResId;
        }

    }

    public interface OnListItemTextChangedListener {
        void onListItemTextChanged(LocationListItem<?> sender, int textIndex, String newText);
    }
}
