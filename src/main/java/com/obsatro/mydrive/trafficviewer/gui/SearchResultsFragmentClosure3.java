package com.obsatro.mydrive.trafficviewer.gui;

import android.view.View;

class SearchResultsFragmentClosure3 implements View.OnClickListener {


    final SearchResultsFragment fragment ;

    SearchResultsFragmentClosure3(SearchResultsFragment fragment) {
        this.fragment = fragment ;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mPager.getCurrentItem() != 0) {
            fragment.mPager.setCurrentItem(0, true);
        }
    }
}
