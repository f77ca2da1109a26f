package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.commons.components.TTFragment;

public abstract class AddressSearchFragment extends TTFragment {

    protected boolean isTestBuildType() {
        return "release".equals("espresso");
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
