package com.obsatro.mydrive.trafficviewer.gui;

import android.view.View;

class SearchResultsFragmentClosure4 implements View.OnClickListener {
    final SearchResultsFragment fragment ;

    SearchResultsFragmentClosure4(SearchResultsFragment fragment) {
        this.fragment = fragment ;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mPager.getCurrentItem() != 1) {
            fragment.mPager.setCurrentItem(1, true);
        }
    }

}
