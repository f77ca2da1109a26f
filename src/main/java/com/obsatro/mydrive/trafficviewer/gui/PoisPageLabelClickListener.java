/*
 * Click handler for the POI page label. It smooth-scrolls the search results fragment's pager to
 * page 1, unless that page is already current.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.view.View;

class PoisPageLabelClickListener implements View.OnClickListener {
    final SearchResultsFragment fragment ;

    PoisPageLabelClickListener(SearchResultsFragment fragment) {
        this.fragment = fragment ;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mPager.getCurrentItem() != 1) {
            fragment.mPager.setCurrentItem(1, true);
        }
    }

}
