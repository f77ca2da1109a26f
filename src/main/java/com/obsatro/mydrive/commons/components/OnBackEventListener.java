/*
 * Declares two back-press callbacks, each returning a boolean result.
 */
package com.obsatro.mydrive.commons.components;

public interface OnBackEventListener {
    boolean onBackPressed();

    boolean onActionBarBackPressed();
}
