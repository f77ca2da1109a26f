/*
 * Base for search screens that lets test builds trigger a search directly: performTestSearch runs
 * the subclass's performSearch only when the build type is espresso and throws otherwise.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.trafficviewer.BuildConfig;

public abstract class AddressSearchFragment extends TTFragment {

    protected boolean isTestBuildType() {
        return BuildConfig.BUILD_TYPE.equals("espresso");
    }

    public void performTestSearch() {
        if(!isTestBuildType()) {
            throw new IllegalStateException("This method can be called only from espresso build but it was called from build: release");
        } else {
            performSearch();
        }
    }

    protected abstract void performSearch();
}
