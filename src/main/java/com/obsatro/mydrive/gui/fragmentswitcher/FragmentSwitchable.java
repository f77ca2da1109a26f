/*
 * Target to which FragmentSwitchLogic hands each newly created fragment for display.
 */
package com.obsatro.mydrive.gui.fragmentswitcher;

import android.support.v4.app.Fragment;

public interface FragmentSwitchable {
    void doReplaceFragment(Fragment fragment);
}
