/*
 * Error variant of the shared alert dialog, always titled, with a default error message used when
 * no arguments are set.
 */
package com.obsatro.mydrive.commons.components;

import com.obsatro.mydrive.commons.R;

public class ErrorDialogFragment extends TTDialogFragment {
    @Override
    protected int getDefaultMessageResId() {
        return R.string.tt_mobile_error0;
    }

    @Override
    protected boolean isTitleProvided() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.tt_mobile_error_title;
    }
}
