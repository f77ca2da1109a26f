/*
 * Success variant of the shared alert dialog with no title; getTitleResId returns 0 because
 * onCreateDialog reads it only when a title is provided.
 */
package com.obsatro.mydrive.commons.components;

import com.obsatro.mydrive.commons.R;

public class SuccessDialogFragment extends TTDialogFragment {
    @Override
    protected int getDefaultMessageResId() {
        return R.string.tt_mobile_notice2;
    }

    @Override
    protected boolean isTitleProvided() {
        return false;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }
}
