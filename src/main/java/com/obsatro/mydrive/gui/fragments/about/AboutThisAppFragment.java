package com.obsatro.mydrive.gui.fragments.about;

/**
 * Implementation for the version specific Fragment that shows the About This
 * App.
 */
public class AboutThisAppFragment extends AboutThisAppFragmentBase {
}
